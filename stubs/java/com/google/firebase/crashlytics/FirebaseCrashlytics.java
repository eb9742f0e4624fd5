/*
 * Stand-in for Firebase Crashlytics (a service on Google's servers, served only as AARs with long
 * AAR chains): it writes what it is given to the local log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		// A new object per call; Crashlytics returns one shared instance.
		return new FirebaseCrashlytics();
	}

	public void setCustomKey(String key, String value) {
		Log.i(TAG, "key " + key + " = " + value);
	}

	public void setCustomKey(String key, boolean value) {
		Log.i(TAG, "key " + key + " = " + value);
	}

	public void setUserId(String id) {
		Log.i(TAG, "user " + id);
	}

	public void recordException(Throwable throwable) {
		Log.e(TAG, "exception", throwable);
	}
}
