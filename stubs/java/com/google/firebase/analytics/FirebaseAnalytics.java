/*
 * Stand-in for Firebase Analytics (a service on Google's servers, served only as AARs with long
 * AAR chains): it writes each event to the local log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";

	private FirebaseAnalytics() {
	}

	public static FirebaseAnalytics getInstance(Context context) {
		// A new object per call; Firebase returns one shared instance.
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params) {
		Log.i(TAG, "event " + name + " " + params);
	}
}
