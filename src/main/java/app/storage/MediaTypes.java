/*
 * Static helpers that turn capture settings and device facts into display text; none of them keeps
 * state.
 */
package app.storage;

import android.os.Build;

/**
 * Media kinds the app saves, and the device texts used in logs, analytics and the feedback mail.
 */
public class MediaTypes {
	public enum MediaType {
		image,
		video,
		audio
	}

	/**
	 * CamcorderProfile quality to the name the watch shows; qualities without a name give "NON".
	 */
	public static String getVideoType(int quality) {
		// Only 4, 5, 6 and 8 have names, so e.g. quality 7 gives "NON".
		switch (quality) {
			case 8:
				return "2160p";
			case 6:
				return "1080p";
			case 5:
				return "720p";
			case 4:
				return "480p";
			default:
				return "NON";
		}
	}

	/**
	 * The watch's product id for display, trimmed, e.g. " SM-R800 " gives "R800", or "SM-R800"
	 * with the prefix.
	 */
	public static String formatId(String id, boolean withPrefix) {
		// null gives the empty string; the prefix is dropped only if it leads after trimming, so
		// "R800" stays "R800".
		String result = id == null ? "" : id.trim();
		if (!withPrefix && result.startsWith("SM-"))
			result = result.substring(3);
		return result;
	}

	public static String getDeviceDescription(boolean withModel) {
		return withModel ? Build.MANUFACTURER + " " + Build.MODEL : Build.MANUFACTURER;
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	public static String getPhoneInfo(boolean model) {
		// Unlike getDeviceDescription, true gives the model without the manufacturer.
		return model ? Build.MODEL : Build.MANUFACTURER;
	}

	public static boolean needsSubscriptionExplanation() {
		// True exactly when premium is sold as a subscription.
		return AppConfig.useSubscription();
	}
}
