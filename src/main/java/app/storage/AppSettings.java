/*
 * Reads and writes single values on the default SharedPreferences; each write uses its own editor
 * and apply, so it commits one key asynchronously. Premium is either the one-time flag isPremium
 * or the subscription flag isPremiumSub. The trial is a stored start time: startTrial sets it
 * once, checkTrial may move it earlier, and isTrialActive checks the seven-day window against the
 * clock. The Firebase helpers read the stored userId and productId, so setWatchData must run first
 * for them to report the current watch.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Locale;

/**
 * The app's settings on the default SharedPreferences (the ones the preference screen, FileStorage
 * and IntroActivity use), with the premium and trial rules. Each user gets its own instance and
 * disposes it.
 */
public class AppSettings {
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms; the 7L keeps the product in long arithmetic.
	 */
	private static final long TRIAL_MILLIS = 7L * 24 * 60 * 60 * 1000;
	private static final String TRIAL_START = "trialStart";

	private Context context;
	private SharedPreferences prefs;

	private AppSettings(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static AppSettings getInstance(Context context) {
		return new AppSettings(context);
	}

	/**
	 * After this, every method that touches prefs or context throws NullPointerException, so it
	 * must be the instance's last call.
	 */
	public void dispose() {
		prefs = null;
		context = null;
	}

	// ==== Reads ====

	public String getString(String key) {
		// A missing key reads as the empty string, the same as a stored empty one.
		return prefs.getString(key, "");
	}

	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public float getFloat(String key) {
		return prefs.getFloat(key, -1);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	// ==== Writes ====

	public void putBool(String key, Boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public void putFloat(String key, float value) {
		prefs.edit().putFloat(key, value).apply();
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void putStringList(String key, List<String> list) {
		// No escaping: ["a", "b"] stores "a,b", and an empty list stores the empty string.
		putString(key, TextUtils.join(",", list));
	}

	// ==== Premium and trial ====

	public boolean isPremium() {
		return prefs.getBoolean("isPremium", false) || isPremiumSub();
	}

	public boolean isPremiumSub() {
		return prefs.getBoolean("isPremiumSub", false);
	}

	/**
	 * Only the first call stores a start.
	 */
	public void startTrial() {
		// A stored 0 counts as no start, the same as a missing key.
		if (prefs.getLong(TRIAL_START, 0) == 0)
			prefs.edit().putLong(TRIAL_START, System.currentTimeMillis()).apply();
	}

	public boolean isTrialActive() {
		long start = prefs.getLong(TRIAL_START, 0);
		long elapsed = System.currentTimeMillis() - start;
		// Example: a start stored 8 days ago gives elapsed 691,200,000, which is not below
		// 604,800,000, so false; a clock set back before the start gives a negative elapsed and
		// also false.
		return start != 0 && elapsed >= 0 && elapsed < TRIAL_MILLIS;
	}

	/**
	 * value is the watch's trial start in milliseconds. The earlier of the two starts is kept, so
	 * no value can lengthen a trial; text that is no number changes nothing.
	 */
	public boolean checkTrial(String value) {
		try {
			// value must not be null; trim lets surrounding whitespace through.
			long watchStart = Long.parseLong(value.trim());
			long start = prefs.getLong(TRIAL_START, 0);
			// Example: stored 1000 and watch 500 stores 500; watch 2000 keeps 1000; with nothing
			// stored any positive watch start is taken; 0 or negative never is.
			if (watchStart > 0 && (start == 0 || watchStart < start))
				prefs.edit().putLong(TRIAL_START, watchStart).apply();
		} catch (NumberFormatException e) {
			AppLog.error("checkTrial: " + value + " is no number");
		}
		return isTrialActive();
	}

	// ==== Watch, analytics and crash reports ====

	public void setUserId() {
		FirebaseCrashlytics.getInstance().setUserId(getString("userId"));
	}

	public void setCrashlyticsKeys() {
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCustomKey("premium", isPremium());
		crashlytics.setCustomKey("trial", isTrialActive());
		crashlytics.setCustomKey("watch", getString("productId"));
	}

	public void setWatchData(String profileVersion, String productId) {
		putString("profileVersion", profileVersion);
		putString("productId", productId);
	}

	public void logConnectionEvent() {
		Bundle bundle = new Bundle();
		bundle.putString("product_id", getString("productId"));
		FirebaseAnalytics.getInstance(context).logEvent("watch_connected", bundle);
	}

	public Resources localizedResources(Locale locale) {
		// Copies the current configuration so only the locale changes; the returned Resources come
		// from a new context and leave the app's own configuration unchanged.
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		return context.createConfigurationContext(config).getResources();
	}
}
