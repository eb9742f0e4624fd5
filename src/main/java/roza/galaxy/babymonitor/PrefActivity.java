/*
 * Settings screen that wires preference clicks to actions, lets the user pick persistent
 * document-tree folders for images and audio, applies a saved UI language, and offers a premium
 * purchase through the IAP helper. onCreate loads the preference XML, binds the storage pickers
 * and their summaries, starts the trial and calls updateUi. It then either binds the remaining
 * listeners or launches the intro, and finally sets up IAP and queries owned items and product
 * details. Folder picks return through onActivityResult, which takes a persistable permission and
 * stores the URI in FileStorage. Product details arrive in onGetProducts and are shown on the UI
 * thread.
 */
package roza.galaxy.babymonitor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import app.storage.AppConfig;
import app.storage.AppLog;
import app.storage.FileStorage;
import app.storage.MediaTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 *     PrefActivity
 *
 * Activity controlling preferences.
 */

public class PrefActivity extends BaseSettingsActivity implements OnGetProductsDetailsListener
{
	/**
	 * Shared by all instances and applied to the IAP helper in onCreate, before any query or
	 * payment call.
	 */
	private static	HelperDefine.OperationMode 	operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
	/**
	 * Obtained in onCreate just before the two adapters are created, so a non-null adapter also
	 * means this helper is set.
	 */
	private IapHelper 							iapHelper = null;
	private PaymentAdapter 						paymentHelper = null;
	private OwnedListAdapter 					ownedListListener = null;

	/**
	 * Created in onCreate before either storage summary is refreshed; holds the chosen folder URI
	 * for each media type.
	 */
	private	FileStorage		storage;


	/**
	 * Each click handler returns its helper's result, which the preference framework reads as
	 * whether the click was handled.
	 */
	private boolean openPolicy(Preference preference)
	{
		return openUriFromResource(R.string.policy_uri);
	}

	private boolean sendEmail(Preference preference)
	{
		return showFeedbackDialog();
	}

	private boolean openBabyMonitorPage(Preference preference)
	{
		return openUriFromResource(R.string.baby_monitor_uri);
	}

	private void showRestartMessage()
	{
		showToast(R.string.needRestart);
	}

	// === Language ===

	@Override
	protected void attachBaseContext(Context base)
	{
		// Runs before onCreate, so the saved "uiLang" value is read straight from default shared
		// preferences; an empty value leaves the base context unchanged.
		String prefLang = PreferenceManager.getDefaultSharedPreferences(base).getString("uiLang", "");
		super.attachBaseContext(applyLocale(base,prefLang));
	}

	// region ==== STORAGE ====

	private boolean openIntro(Preference preference)
	{
		return IntroActivity.startIntro(this);
	}

	private boolean pickImageStorage(Preference preference)
	{
		// Both pickers send the same tree-picker intent; only the request code (4200 for images,
		// 4201 for audio) tells onActivityResult which media type the result belongs to.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(intent,4200);
		return true;
	}

	private boolean pickAudioStorage(Preference preference)
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		startActivityForResult(intent,4201);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 4200:
			case 4201:
				// A cancelled picker or an empty result leaves the stored location as it was.
				if( resultCode == RESULT_OK && data!= null)
				{
					Uri uri = data.getData();
					if( uri == null)
						return;

					String persistedUri = uri.toString();
					// Only the read and write grant bits of the result intent are kept, since
					// takePersistableUriPermission accepts just those.
					int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
					MediaTypes.MediaType mediaType = (requestCode == 4201) ? MediaTypes.MediaType.audio : MediaTypes.MediaType.image ;
					try {
						// The permission is taken before anything is saved; if it throws, the
						// stored location is not changed.
						getContentResolver().takePersistableUriPermission(uri,takeFlags);

						// Before Android O a tree from the downloads provider is refused: the
						// toast is shown and the break leaves the switch without saving the
						// location.
						if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
						{
							String authority = uri.getAuthority();
							if ( authority != null)
							{
								if( authority.equals("com.android.providers.downloads.documents") )
								{
									showToast(R.string.saf_permission_failed);
									break;
								}
							}
						}
						// Saving and then refreshing from the same string keeps the summary in
						// step with the stored value.
						storage.setStorageLocation(persistedUri, mediaType);
						updateStorageSummary(persistedUri,mediaType);
					}
					catch(SecurityException e)
					{
						e.printStackTrace();
						AppLog.exception(e);
						// The failure toast appears only when no earlier location exists, so a
						// failed re-pick keeps a working folder without a message.
						if( storage.getStorageLocation(mediaType).isEmpty() )
						{
							showToast(R.string.saf_permission_failed);
						}
					}
				}
				break;
			// Binds the click and change listeners that onCreate leaves unbound until the intro
			// has been seen.
			case 4202:
				initPreferences();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Builds the summary: the default string when no location is stored, a bare device or SD label
	 * when the location has no resolvable directory, otherwise the label followed by the trailing
	 * path elements of the directory.
	 */
	private void updateStorageSummary(String storageLoc, MediaTypes.MediaType type)
	{
		String message;
		File dir = storage.getStorageDirectory(type);
		if( storageLoc.isEmpty() )
		{
			message = getString( (type == MediaTypes.MediaType.audio) ? R.string.storageLocationAudio_default : R.string.storageLocation_default );
		}
		else if( dir == null )
		{
			// Without a directory the label comes from the URI alone: "tree/primary" counts as
			// device storage, anything else is reported as SD.
			if( storageLoc.contains("tree/primary") )
				message = getString(R.string.storageLocation_device);
			else
				message = getString(R.string.storageLocation_sd);
		}
		else
		{
			// Splitting an absolute path gives an empty first element. For example
			// "/storage/emulated/0/Pictures/Baby" becomes ["", "storage", "emulated", "0",
			// "Pictures", "Baby"], and index 4 appends "/Pictures/Baby". An SD path such as
			// "/storage/ABCD-1234/Baby" with index 3 appends "/Baby"; "tree/raw" locations skip
			// the first eight elements.
			String[] location = dir.getAbsolutePath().split("/");
			int index;
			if( storageLoc.contains("tree/primary") || storageLoc.contains("tree/home") || storageLoc.contains("tree/downloads") || storageLoc.contains("tree/raw"))
			{
				message = getString(R.string.storageLocation_device);
				if( storageLoc.contains("tree/raw") )
					index = 8;
				else
					index = 4;
			}
			else
			{
				message = getString(R.string.storageLocation_sd);
				index = 3;
			}
			// When the path has no more elements than index, the label stands alone.
			while( location.length > index )
			{
				message = message +"/" +location[index];
				index++;
			}
		}

		// onCreate calls this only after finding the matching key, and onActivityResult only for
		// the picker that key launched.
		Preference preference = findPreference( (type == MediaTypes.MediaType.audio)? "storageLocationAudio" : "storageLocation" );
		preference.setSummary(message);

	}
	private void refreshStorageSummary(MediaTypes.MediaType type)
	{
		updateStorageSummary(storage.getStorageLocation(type),type);
	}

	// endregion ======================================


	//============ UI ========================
	
	private static Context applyLocale(Context context, String lang)
	{
		// Returns the input context unchanged for an empty language. Otherwise it sets the process
		// default locale and returns a new context built from a configuration carrying that
		// locale, using a locale list on Android N and later.
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();

		if( !"".equals(lang))
		{
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
			{
				LocaleList localeList = new LocaleList(locale);
				LocaleList.setDefault(localeList);
				config.setLocales(localeList);

			} else {
				config.setLocale(locale);
			}
			context = context.createConfigurationContext(config);
		}

		return context;

	}

	private void showPremiumPrice(ArrayList<ProductVo> productVos)
	{
		// Appends the first product's price string to the title, giving "<title> (<price>)";
		// onGetProducts calls this only with a non-empty list.
		Preference premium_price = findPreference("get_premium");
		if( premium_price != null )
			premium_price.setTitle( getString(R.string.get_premium)+" ("+ productVos.get(0).getItemPriceString()+")" );

	}

	private void refreshUi()
	{
		updateUi();
	}

	/**
	 * Premium users lose the purchase, trial and comparison entries. Everyone else gets the
	 * purchase click handler, and the trial entry is removed once the trial is no longer active.
	 */
	private synchronized void updateUi()
	{
		AppLog.log("PrefActivity.updateUi()");

		preferences.setCrashlyticsKeys();

		Preference premium = findPreference("get_premium");
		PreferenceScreen prefScreen = getPreferenceScreen();

		boolean isPremium = preferences.isPremium();
		// The title carries the premium suffix only while preferences report premium.
		setTitle(getString(R.string.app_name) + ((isPremium) ? (" " + getString(R.string.premium)) : "") );

		if(isPremium)
		{
			if( premium != null )
				prefScreen.removePreference(premium);

			Preference trial = findPreference("trial");
			if( trial != null )
				prefScreen.removePreference(trial);

			Preference free_vs_premium = findPreference("free_vs_premium");
			if( free_vs_premium != null )
				prefScreen.removePreference(free_vs_premium);

		}
		else
		{
			if( premium != null )
				premium.setOnPreferenceClickListener( (preference) -> {return startPremiumPurchase(preference);});

			Preference trial = findPreference("trial");
			if( trial != null && !preferences.isTrialActive() )
				prefScreen.removePreference(trial);

		}


	}

	/**
	 * Runs from onCreate when the intro has been seen, or when request code 4202 comes back; the
	 * policy, email and baby_monitor keys must exist in the XML.
	 */
	private void initPreferences()
	{
		AppLog.log("PrefActivity.initPreferences()");
		Preference policy = findPreference("policy");
		policy.setOnPreferenceClickListener( (preference) -> { return openPolicy(preference); });

		Preference feedback = findPreference("email");
		feedback.setOnPreferenceClickListener( (preference) -> { return sendEmail(preference); });

		Preference baby_monitor = findPreference("baby_monitor");
		baby_monitor.setOnPreferenceClickListener( (preference) -> { return openBabyMonitorPage(preference); });

		// UI Language
		PreferenceScreen prefScreen = getPreferenceScreen();
		Preference uiLang = findPreference("uiLang");


		if(uiLang != null)
		{
			// The language choice is removed when the system language is English. Otherwise a
			// change only shows a restart toast, because the locale is applied in
			// attachBaseContext.
			if( Resources.getSystem().getConfiguration().locale.getLanguage().equals("en") )
				prefScreen.removePreference(uiLang);
			else
				uiLang.setOnPreferenceChangeListener( (preference, newValue) -> { return onLanguageChanged(preference,newValue);});
		}

	}

	private boolean onLanguageChanged(Preference preference, Object newValue)
	{
		runOnUiThread( () -> { showRestartMessage(); });
		// Returning true lets the framework store the new value.
		return true;
	}

	private boolean startPremiumPurchase(Preference preference)
	{
		// Picks the subscription or one-time item id from AppConfig; onCreate makes the same
		// choice for the product-details query.
		return startPayment( (AppConfig.useSubscription()) ? ("sub_baby_monitor_premium") : ("baby_monitor_premium") );

	}

	protected boolean startPayment(String itemId)
	{
		boolean result = false;
		// Before onCreate has created the adapter, this returns false without calling the helper.
		if (paymentHelper != null) {
			result = iapHelper.startPayment(itemId, paymentHelper.getPassThroughParam(), paymentHelper);
		}
		return result;
	}

	public void updateData()
	{
		AppLog.log("PrefActivity.updateData()");
		// Can be called from any thread; it returns early while preferences is not set and
		// otherwise refreshes on the UI thread.
		if( preferences == null )
			return;

		runOnUiThread( () -> { refreshUi(); });
	}

	// =========== UI Lifecycle ===========

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppLog.log("PrefActivity.onCreate()");

		// The XML must be loaded before any findPreference call below.
		addPreferencesFromResource(R.xml.preference);

		Preference preference_info = findPreference("show_info");
		preference_info.setOnPreferenceClickListener( (preference) -> { return openIntro(preference); });

		// getBaseContext is the context passed to super in attachBaseContext, so it carries the
		// chosen locale.
		storage = new FileStorage(getBaseContext());

		// ======== Location ============
		Preference storageLocation = findPreference("storageLocation");
		if( storageLocation != null )
		{
			storageLocation.setOnPreferenceClickListener( (preference) -> { return pickImageStorage(preference); });
			refreshStorageSummary( MediaTypes.MediaType.image );
		}

		storageLocation = findPreference("storageLocationAudio");
		if( storageLocation != null )
		{
			storageLocation.setOnPreferenceClickListener( (preference) -> { return pickAudioStorage(preference); });
			refreshStorageSummary( MediaTypes.MediaType.audio );
		}

		// The trial is started before updateUi so the trial-entry check sees its current state.
		preferences.startTrial();

		updateUi();

		// init Preferences
		if( IntroActivity.wasIntroduced(this) )
			initPreferences();
		else
			IntroActivity.startIntroForResult(PrefActivity.this);

		// ======= IAP Init ========
		iapHelper = IapHelper.getInstance(getApplicationContext());
		// The mode must be set before the helper is used by the queries below.
		iapHelper.setOperationMode(operationMode);
		ownedListListener = new OwnedListAdapter(this);
		paymentHelper = new PaymentAdapter(this);
		paymentHelper.setPassThroughParam("TEST_PASS_THROUGH");

		queryOwnedList();
		// The reply arrives in onGetProducts.
		iapHelper.getProductsDetails(AppConfig.useSubscription()?"sub_baby_monitor_premium":"baby_monitor_premium", this);


	}

	@Override
	public void onDestroy()
	{
		AppLog.log("PrefActivity.onDestroy()");
		// The null check covers a destroy that happens before IAP setup in onCreate.
		if( iapHelper != null )
			iapHelper.dispose();

		super.onDestroy();
	}

	@Override
	public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productVos)
	{
		AppLog.logNothing("PrefActivity.onGetProducts("+((errorVo==null)?("null"):("["+errorVo.getErrorCode()+": "+errorVo.getErrorString()+"]"))+", "+((productVos!=null)?("["+productVos.size()+"]"):("null"))+")");
		// The price is shown only when an error object is present with code 0 and at least one
		// product came back; the title is then changed on the UI thread.
		if( errorVo != null && errorVo.getErrorCode() == 0 && productVos != null && productVos.size()>0)
			runOnUiThread( () -> { showPremiumPrice(productVos); });

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume()
	{
		super.onResume(); // Always call superclass.

		AppLog.log("PrefActivity.onResume()");

		// Both checks wait until the intro has been seen; the two flags are inherited fields.
		if( (permissionsReady || batteryCheckAllowed) && IntroActivity.wasIntroduced(this) )
		{
			 if( permissionsReady )
			 {
				 // Request RUNTIME permissions
				 requestPermissionsIfNeeded(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
			 }

			 if( batteryCheckAllowed )
			 {
				 startBatteryCheck();
			 }
		}

	}

	protected void queryOwnedList()
	{
		AppLog.logNothing("PrefActivity.getOwnedList()");
		if (ownedListListener != null) {
			// Results are delivered to OwnedListAdapter.
			iapHelper.getOwnedList("all", ownedListListener);
		}
	}



}
