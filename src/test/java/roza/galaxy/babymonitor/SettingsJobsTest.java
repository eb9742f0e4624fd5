/*
 * Robolectric tests of the settings screen: each opens PrefActivity, drives it through preference
 * click listeners, dialog buttons and activity results, and checks the default SharedPreferences,
 * the screen's entries, and what the activity started or toasted. The purchase helper holds static
 * products, owned items and a purchase that a test sets before opening the screen; tearDown
 * empties them so no test sees another's. After every step the main looper is idled, so work
 * posted there is finished before the assertions.
 */
package roza.galaxy.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import roza.galaxy.babymonitor.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Phone.setUp(true);
		// The same default store AppSettings reads, so values written here are what the app sees.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Resets the static purchase state so a later test's screen neither owns premium nor shows
		// a price.
		IapHelper.setOwnedItems(new ArrayList<>());
		IapHelper.setProducts(new ArrayList<>());
		IapHelper.setPurchase(null);
	}

	private PrefActivity open(boolean introduced) {
		// commit writes at once, so the flag is in place before the activity is created; false
		// makes the screen start the intro, as firstRunShowsIntroUntilDone checks.
		prefs.edit().putBoolean("was_introduced", introduced).commit();
		// setup runs the activity through create, start, resume and visible; idle then runs what
		// those posted.
		PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void click(Activity activity, String key) {
		Preference preference = ((PrefActivity) activity).findPreference(key);
		// Calls the listener directly rather than clicking a view, so the preference must have
		// one; without it this throws NullPointerException.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone gets an exported app that views this scheme (a browser, a mail app). */
	private static void installViewer(String scheme) throws Exception {
		ComponentName viewer = new ComponentName("viewer." + scheme, "viewer.Viewer");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Exported, with a VIEW filter in the DEFAULT category, so implicit view intents for the
		// scheme resolve to it.
		packages.addActivityIfNotPresent(viewer).exported = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		packages.addIntentFilterForActivity(viewer, filter);
	}

	/** The next activity the app started for result with this action. */
	private static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
		ShadowActivity.IntentForResult started;
		// Consumes started-for-result intents in order and drops those with other actions; null
		// when none is left that matches.
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null)
			if (action.equals(started.intent.getAction()))
				return started;
		return null;
	}

	@Test
	public void settingsScreenOpensAndStartsTrial() {
		PrefActivity activity = open(true);
		assertEquals("Baby Monitor", activity.getTitle().toString());
		for (String key : new String[]{"show_info", "storageLocation", "storageLocationAudio", "get_premium", "trial", "free_vs_premium", "policy", "email", "baby_monitor"})
			assertNotNull(key, activity.findPreference(key));
		assertTrue(prefs.getLong("trialStart", 0) > 0);
		assertTrue(activity.preferences.isTrialActive());
	}

	@Test
	public void expiredTrialHidesTrialEntry() {
		// Eight days back is beyond the seven-day trial, so the trial is inactive when the screen
		// builds its entries.
		prefs.edit().putLong("trialStart", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
		PrefActivity activity = open(true);
		assertNull(activity.findPreference("trial"));
		assertNotNull(activity.findPreference("get_premium"));
	}

	@Test
	public void firstRunShowsIntroUntilDone() {
		// Set before opening so the first-run intro meets denied permissions and an optimized
		// battery.
		Phone.setBatteryOptimized(true);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Phone.PERMISSIONS);
		PrefActivity pref = open(false);
		ShadowActivity.IntentForResult request = shadowOf(pref).getNextStartedActivityForResult();
		assertEquals(0x106a, request.requestCode);
		assertEquals(IntroActivity.class.getName(), request.intent.getComponent().getClassName());
		// The screen's entries get their listeners only once the intro's result arrives, as the
		// check after receiveResult shows.
		assertNull(pref.findPreference("policy").getOnPreferenceClickListener());

		ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, request.intent).setup();
		// welcome, seven pictures, camera, background
		assertEquals(10, intro.get().getSlides().size());
		// On first run Skip is hidden, so every slide must be passed with Next; the intro opened
		// from show_info shows it.
		assertEquals(View.GONE, button(intro.get(), "Skip").getVisibility());
		// Nine Next clicks move from slide 1 to slide 10, by which point all Phone.PERMISSIONS
		// were requested in one request.
		for (int i = 0; i < 9; i++)
			button(intro.get(), "Next").performClick();
		assertEquals(Phone.PERMISSIONS.length, shadowOf(intro.get()).getLastRequestedPermission().requestedPermissions.length);
		button(intro.get(), "Done").performClick();
		assertTrue(intro.get().isFinishing());
		assertTrue(IntroActivity.wasIntroduced(pref));

		// Hands the intro's RESULT_OK back to the screen with the request's own intent.
		shadowOf(pref).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertNotNull(pref.findPreference("policy").getOnPreferenceClickListener());

		click(pref, "show_info");
		// show_info starts the intro with a plain start, not for result, and with 7 slides instead
		// of 10.
		Intent again = shadowOf(pref).getNextStartedActivity();
		IntroActivity second = Robolectric.buildActivity(IntroActivity.class, again).setup().get();
		assertEquals(7, second.getSlides().size());
		assertEquals(View.VISIBLE, button(second, "Skip").getVisibility());
	}

	private static Button button(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search of the view tree for a Button with exactly this text; null when none
	 * matches, so a missing button shows up as NullPointerException at the call.
	 */
	private static Button find(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void pickedFoldersAreStoredAndShown() {
		PrefActivity activity = open(true);
		click(activity, "storageLocation");
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
		// The photo pick uses 4200 and the audio pick 4201, and the audio result below leaves
		// storageLocation as it was.
		assertEquals(4200, pick.requestCode);
		String tree = "content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FBaby";
		// The result carries read and write grant flags, as an accepted pick does.
		Intent granted = new Intent().setData(Uri.parse(tree)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, granted);
		assertEquals(tree, prefs.getString("storageLocation", ""));
		String summary = activity.findPreference("storageLocation").getSummary().toString();
		// Starts with "Device/" and ends with the tree's path DCIM/Baby, whatever lies between.
		assertTrue(summary, summary.startsWith("Device/") && summary.endsWith("/DCIM/Baby"));

		click(activity, "storageLocationAudio");
		pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(4201, pick.requestCode);
		String audioTree = "content://com.android.externalstorage.documents/tree/primary%3ABabyAudio";
		// Only the write flag is set here, and the folder is still stored.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(audioTree)).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		assertEquals(audioTree, prefs.getString("storageLocationAudio", ""));
		assertEquals(tree, prefs.getString("storageLocation", ""));
		assertTrue(activity.findPreference("storageLocationAudio").getSummary().toString().endsWith("/BabyAudio"));
	}

	@Test
	public void refusedFolderGrantShowsToastOnlyWithoutEarlierFolder() {
		PrefActivity activity = open(true);
		click(activity, "storageLocation");
		// No grant flags at all, so the pick counts as refused.
		Intent refused = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AOther"));
		// startedForResult skips any other activity started for result before the folder picker.
		shadowOf(activity).receiveResult(startedForResult(activity, Intent.ACTION_OPEN_DOCUMENT_TREE).intent, Activity.RESULT_OK, refused);
		assertEquals("", prefs.getString("storageLocation", ""));
		assertEquals(activity.getString(R.string.saf_permission_failed), ShadowToast.getTextOfLatestToast());

		String earlier = "content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FBaby";
		prefs.edit().putString("storageLocation", earlier).commit();
		// With a folder already stored, a refused pick keeps it and shows no toast; the count
		// before and after checks that.
		int toasts = ShadowToast.shownToastCount();
		click(activity, "storageLocation");
		shadowOf(activity).receiveResult(startedForResult(activity, Intent.ACTION_OPEN_DOCUMENT_TREE).intent, Activity.RESULT_OK, refused);
		assertEquals(earlier, prefs.getString("storageLocation", ""));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void cancelledPurchaseExplainsSubscription() {
		PrefActivity activity = open(true);
		// With no purchase set in the helper the purchase ends without one, and the screen starts
		// TextActivity with the subscription explanation.
		click(activity, "get_premium");
		Intent explanation = shadowOf(activity).getNextStartedActivity();
		assertEquals(TextActivity.class.getName(), explanation.getComponent().getClassName());
		assertEquals(R.string.subscription_explanation_text, explanation.getIntExtra("text", 0));
		TextActivity text = Robolectric.buildActivity(TextActivity.class, explanation).setup().get();
		assertEquals(activity.getString(R.string.subscription_explanation_title), text.getTitle().toString());
		assertFalse(activity.preferences.isPremium());
	}

	@Test
	public void purchaseStoresPremium() {
		// A product with the subscription id puts its price into the entry's title.
		IapHelper.setProducts(Collections.singletonList(new ProductVo("sub_baby_monitor_premium", "1,99 €")));
		PrefActivity activity = open(true);
		assertEquals("Get Premium (1,99 €)", activity.findPreference("get_premium").getTitle().toString());
		// The last field must be "TEST_PASS_THROUGH"; the next test shows that "OTHER" stores
		// nothing.
		IapHelper.setPurchase(new PurchaseVo("sub_baby_monitor_premium", "TRAN4711", "2026-12-16 10:00", "ORDER-1", "TEST_PASS_THROUGH"));
		click(activity, "get_premium");
		assertTrue(prefs.getBoolean("isPremiumSub", false));
		// Here "TRAN4711" gives the userId "4711", and in ownedItemRestoresPremium "TRAN99" gives
		// "99".
		assertEquals("4711", prefs.getString("userId", ""));
		assertEquals("ORDER-1", prefs.getString("orderId", ""));
		assertEquals("2026-12-16 10:00", prefs.getString("orderTime", ""));
		// Once premium, the title gains Premium and the buy, trial and comparison entries are
		// removed.
		assertEquals("Baby Monitor Premium", activity.getTitle().toString());
		assertNull(activity.findPreference("get_premium"));
		assertNull(activity.findPreference("trial"));
		assertNull(activity.findPreference("free_vs_premium"));
	}

	@Test
	public void purchaseWithOtherPassThroughIsIgnored() {
		PrefActivity activity = open(true);
		IapHelper.setPurchase(new PurchaseVo("sub_baby_monitor_premium", "TRAN1", "2026-12-16", "ORDER-2", "OTHER"));
		click(activity, "get_premium");
		assertFalse(prefs.getBoolean("isPremiumSub", false));
		assertNotNull(activity.findPreference("get_premium"));
	}

	@Test
	public void ownedItemRestoresPremium() {
		// An owned one-time item restores premium through the isPremium flag as soon as the screen
		// opens, without a click.
		IapHelper.setOwnedItems(Collections.singletonList(new OwnedProductVo("baby_monitor_premium", "TRAN99", "2025-01-01")));
		IapHelper.setProducts(Collections.singletonList(new ProductVo("sub_baby_monitor_premium", "1,99 €")));
		PrefActivity activity = open(true);
		assertTrue(prefs.getBoolean("isPremium", false));
		assertEquals("99", prefs.getString("userId", ""));
		assertEquals("Baby Monitor Premium", activity.getTitle().toString());
		assertNull(activity.findPreference("get_premium"));
	}

	@Test
	public void feedbackMailAsksThenOpensMail() throws Exception {
		installViewer("mailto");
		// The spaces around productId must be gone in the subject, which keeps the SM- prefix.
		prefs.edit().putString("productId", " SM-R800 ").putString("userId", "4711").putBoolean("isPremium", true).commit();
		PrefActivity activity = open(true);
		click(activity, "email");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicking email only shows the dialog; the mail app starts after its positive button.
		assertNull(shadowOf(activity).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String mail = shadowOf(activity).getNextStartedActivity().getData().toString();
		// Subject parts are separated by bullets: the app name and version first, and last the
		// Android release, the trimmed product id and the userId.
		assertTrue(mail, mail.startsWith("mailto:support@mail.example?subject=\u2022 Baby Monitor \u2022 1.0 \u2022 "));
		assertTrue(mail, mail.endsWith(" \u2022 " + android.os.Build.VERSION.RELEASE + " \u2022 SM-R800 \u2022 4711"));
	}

	@Test
	public void linksOpenInBrowserOrToast() throws Exception {
		PrefActivity activity = open(true);
		// No https viewer is installed yet, so nothing starts and the app shows the
		// browser-not-found toast.
		click(activity, "policy");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.web_browser_not_found), ShadowToast.getTextOfLatestToast());
		installViewer("https");
		click(activity, "policy");
		assertEquals(activity.getString(R.string.policy_uri), shadowOf(activity).getNextStartedActivity().getData().toString());
		click(activity, "baby_monitor");
		assertEquals(activity.getString(R.string.baby_monitor_uri), shadowOf(activity).getNextStartedActivity().getData().toString());
	}

	@Test
	public void languageChoiceAppliesOnNextStart() {
		// The language entry is absent with the default qualifiers and present once they are set
		// to "de".
		assertNull(open(true).findPreference("uiLang"));
		RuntimeEnvironment.setQualifiers("de");
		PrefActivity activity = open(true);
		ListPreference uiLang = (ListPreference) activity.findPreference("uiLang");
		uiLang.performClick(activity.getPreferenceScreen());
		AlertDialog languages = (AlertDialog) uiLang.getDialog();
		// Item 1 of the list is the one stored as "en".
		shadowOf(languages).clickOnItem(1);
		// the list posts its dismissal to the dialog's window, which the host doesn't run
		languages.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// The choice is stored at once but the open screen keeps its locale, hence the restart
		// toast; the next open of the screen uses "en".
		assertEquals("en", prefs.getString("uiLang", ""));
		assertEquals(activity.getString(R.string.needRestart), ShadowToast.getTextOfLatestToast());
		PrefActivity next = open(true);
		assertEquals("en", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	@Test
	public void resumeAsksForPermissionsBatteryAndOverlay() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Phone.PERMISSIONS);
		ShadowSettings.setCanDrawOverlays(false);
		Phone.setBatteryOptimized(true);
		PrefActivity activity = open(true);
		// Resume requests four permissions in one request.
		assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
		// The battery dialog appears asynchronously, so the test polls up to 3 s for it.
		assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		Intent battery = startedForResult(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).intent;
		// The battery request names the app's own package in its data.
		assertEquals("package:roza.galaxy.babymonitor", battery.getDataString());
		// Confirming the dialog leads on to the overlay permission screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(startedForResult(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
	}
}
