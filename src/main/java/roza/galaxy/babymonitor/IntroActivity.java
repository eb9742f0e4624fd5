/*
 * Onboarding slideshow built on AppIntro. On the first run, while "was_introduced" is false, it
 * adds a welcome slide, seven image slides and, when needed, camera-permission and
 * battery-optimization slides. Later runs show only the seven image slides and allow skipping.
 * Pressing done sets "was_introduced" to true, which changes which slides appear on later
 * launches; skipping does not set it.
 */
package roza.galaxy.babymonitor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.github.paolorotolo.appintro.model.SliderPage;

import app.storage.AppLog;

public class IntroActivity extends AppIntro
		implements IntroFragment.FragmentInteractionListener {
	private SharedPreferences preferences;
	/**
	 * Both launchers start the activity and always return true.
	 */
	public static boolean startIntro(Activity a) {
		Intent intent = new Intent(a, IntroActivity.class);
		a.startActivity(intent);
		return true;
	}
	public static boolean startIntroForResult(Activity a) {
		Intent intent = new Intent(a, IntroActivity.class);
		// Callers that want the result match it by this request code.
		a.startActivityForResult(intent, 4202);
		return true;
	}
	/**
	 * Reads the same key that onDonePressed sets, with false when it is unset.
	 */
	public static boolean wasIntroduced(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String preference = "was_introduced";
		return sharedPref.getBoolean(preference, false);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.log("IntroActivity.onCreate(...)");
		// One SliderPage is reused: its title, description and image are overwritten before each
		// addSlide, and the colors set for the welcome slide carry over to the later slides.
		SliderPage sliderPage = new SliderPage();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean introduced = preferences.getBoolean("was_introduced", false);
		if (!introduced) {
			sliderPage.setTitleColor(Color.BLACK);
			sliderPage.setDescColor(Color.BLACK);
			sliderPage.setBgColor(Color.WHITE);
			sliderPage.setTitle(getString(R.string.intro_title));
			sliderPage.setDescription(getString(R.string.intro_desc));
			sliderPage.setImageDrawable(R.drawable.icon);
			addSlide(AppIntroFragment.newInstance(sliderPage));
		}
		addSlide(IntroFragment.newInstance(R.drawable.intro1));
		addSlide(IntroFragment.newInstance(R.drawable.intro2));
		addSlide(IntroFragment.newInstance(R.drawable.intro3));
		addSlide(IntroFragment.newInstance(R.drawable.intro4));
		addSlide(IntroFragment.newInstance(R.drawable.intro5));
		addSlide(IntroFragment.newInstance(R.drawable.intro6));
		addSlide(IntroFragment.newInstance(R.drawable.intro7));
		if (!introduced) {
			int status = checkSelfPermission(Manifest.permission.CAMERA);
			if (status != PackageManager.PERMISSION_GRANTED) {
				sliderPage.setTitle(getString(R.string.camera_access));
				sliderPage.setDescription(getString(R.string.camera_access_desc));
				sliderPage.setImageDrawable(R.drawable.cam256);
				addSlide(AppIntroFragment.newInstance(sliderPage));
				// Passes the current slide count as the slide number; on the first run that is 9
				// (welcome, seven images, this slide), which ties the permission request to the
				// slide just added.
				askForPermissions(
						new String[] {
								Manifest.permission.CAMERA,
								Manifest.permission.RECORD_AUDIO,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE,
						},
						getSlides().size());
			}
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Disable battery restrictions
			if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
				sliderPage.setTitle(getString(R.string.background));
				sliderPage.setDescription(getString(R.string.background_desc));
				sliderPage.setImageDrawable(R.drawable.set256);
				addSlide(AppIntroFragment.newInstance(sliderPage));
			}
		}
		setIndicatorColor(Color.BLACK, Color.GRAY);
		setColorSkipButton(Color.BLACK);
		setNextArrowColor(Color.BLACK);
		setColorDoneText(Color.BLACK);
		showSkipButton(introduced); // skipping is only allowed once the intro was completed
	}
	@Override
	public void onDonePressed(Fragment fragment) {
		super.onDonePressed(fragment);
		AppLog.log("IntroActivity.onDonePressed(...)");
		// Setting the flag here means the next launch skips the welcome and permission slides and
		// shows the skip button.
		preferences.edit().putBoolean("was_introduced", true).apply();
		finish();
	}
	@Override
	public void onSkipPressed(Fragment currentFragment) {
		super.onSkipPressed(currentFragment);
		AppLog.log("IntroActivity.onSkipPressed(...)");
		// The flag is not written here; skipping is only offered once it is already true.
		finish();
	}
	@Override
	public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
		super.onSlideChanged(oldFragment, newFragment);
		AppLog.log("IntroActivity.onSlideChanged(...)");
	}
}
