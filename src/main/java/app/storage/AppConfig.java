/*
 * Holds one compile-time switch for how premium is sold, which useSubscription hands to callers
 * such as MediaTypes.
 */
package app.storage;

/**
 * Build-time choices of the app.
 */
public class AppConfig {
	/**
	 * Premium is sold as the subscription item sub_baby_monitor_premium, not as the one-time item
	 * baby_monitor_premium.
	 */
	private static final boolean USE_SUBSCRIPTION = true;

	public static boolean useSubscription() {
		return USE_SUBSCRIPTION;
	}
}
