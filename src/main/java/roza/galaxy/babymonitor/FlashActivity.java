/*
 * Full-screen activity, shown over the lock screen, that either shows a white screen at a
 * requested brightness or, in hidden mode, shows only an invisible image view. While it is alive,
 * broadcasts control it: stopAction finishes it, optionally only when hidden, and brightnessAction
 * changes the window brightness. Each resume sends INTENT_ACTION_LIVEVIEW_PREPARED and each stop
 * sends INTENT_ACTION_LIVEVIEW_CLOSED. The receiver is registered in onCreate and unregistered in
 * onDestroy, so its handlers only run between the two.
 */
package roza.galaxy.babymonitor;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class FlashActivity extends Activity {
	/**
	 * Both action names are public so that senders build their intents with the same strings the
	 * filter uses.
	 */
	public static String stopAction = "ACTION_STOP_FLASH_ACTIVITY";
	public static String brightnessAction = "ACTION_BRIGHTNESS_ACTIVITY";
	private static int normalMode = 0;
	private static int hiddenMode = 1;
	/**
	 * Set once in onCreate from the "hidden" extra and read by the receiver and by the focus
	 * handling.
	 */
	private int mode;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals(stopAction)) {
					// With "onlyIfHidden" set, a sender can close a hidden instance while leaving
					// a normal one open.
					boolean onlyIfHidden = intent.getBooleanExtra("onlyIfHidden", false);
					if (onlyIfHidden && mode != hiddenMode)
						return;
					FlashActivity.this.finish();
				} else if (intent.getAction().equals(brightnessAction)) {
					// A missing extra gives -1, and a negative screenBrightness makes the window
					// follow the system brightness setting.
					float brightness = intent.getFloatExtra("brightness", -1);
					setScreenBrightness(brightness);
				}
			}
		}
	};
	private void setScreenBrightness(float brightness) {
		// Factor -> brightness between 0 and 1
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.screenBrightness = brightness;
		this.getWindow().setAttributes(lp);
	}
	private void hideSystemUi() {
		if (getWindow() != null && getWindow().getDecorView() != null) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
	}
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean hidden = getIntent().getBooleanExtra("hidden", false);
		if (!hidden) { // open normal livestream
			float brightness = getIntent().getFloatExtra("brightness", -1);
			mode = normalMode;
			// The theme must be set before setContentView below for it to take effect on this
			// window.
			setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
			setScreenBrightness(brightness);
		} else {
			mode = hiddenMode; // ignore brightness in hidden mode
		}
		// These lock-screen calls exist from API 27, so older devices show the activity without
		// them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if (km != null)
				km.requestDismissKeyguard(this, null);
		}
		setContentView(R.layout.activity_flash);
		// Hidden mode keeps the layout but makes the image view invisible; normal mode paints the
		// layout white.
		if (mode != normalMode) {
			// hide livestream view in hidden mode
			findViewById(R.id.flashImageView).setVisibility(View.INVISIBLE);
		} else {
			LinearLayout mainLayout = findViewById(R.id.flashLayout);
			mainLayout.setBackgroundColor(Color.WHITE);
		}
		IntentFilter filter = new IntentFilter(stopAction);
		filter.addAction(brightnessAction);
		registerReceiver(receiver, filter);
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, not only the first one, so listeners learn each time the view
		// returns to the foreground.
		Intent broadcastIntent = new Intent("INTENT_ACTION_LIVEVIEW_PREPARED");
		getApplicationContext().sendBroadcast(broadcastIntent);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Sent on every stop, including stops caused by finish() from stopAction.
		Intent broadcastIntent = new Intent("INTENT_ACTION_LIVEVIEW_CLOSED");
		getApplicationContext().sendBroadcast(broadcastIntent);
	}
	// hide status bar
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hidden mode leaves the system bars as they are; only normal mode goes immersive.
		if (hasFocus && mode != hiddenMode) {
			hideSystemUi();
		}
	}
}
