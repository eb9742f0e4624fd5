/*
 * Host stand-in for the phone's own part, for the tests and the start example: permissions, the
 * battery and overlay settings, a locked screen, three cameras (a back one with flash, auto focus and zoom, a front
 * one and a wide back one) with their characteristics and camcorder profiles, a microphone that
 * delivers samples at its real rate, the external storage documents provider, and the launching
 * of the app's activities that the app starts, as the system would.
 */
package roza.galaxy.babymonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.util.SizeF;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Phone {
	public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
	/** Every activity intent the app started, in order. */
	public static final List<Intent> started = new ArrayList<>();
	private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
	private static volatile int soundAmplitude = 0;

	public static void setUp(boolean grantPermissions) {
		started.clear();
		running.clear();
		soundAmplitude = 0;
		Application app = RuntimeEnvironment.getApplication();
		if (grantPermissions)
			shadowOf(app).grantPermissions(PERMISSIONS);
		else
			shadowOf(app).denyPermissions(PERMISSIONS);
		CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		addCamera(cameras, 0, CameraCharacteristics.LENS_FACING_BACK, true, new int[]{0, 1, 4}, 4f, 4.3f);
		addCamera(cameras, 1, CameraCharacteristics.LENS_FACING_FRONT, false, new int[]{0}, 1f, 2.5f);
		addCamera(cameras, 2, CameraCharacteristics.LENS_FACING_BACK, false, new int[]{0}, 1f, 2.2f);
		// one shared storage: its public folders (DCIM) lie in the external storage folder, as on a phone
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
		Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
		// The record's own source, sample rate and format are ignored: every recording gets this
		// wave paced at 44100 samples a second, where a real AudioRecord delivers at the rate it
		// was built with.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// a square wave of the set amplitude, delivered at 44100 samples a second
				for (int i = 0; i < sizeInShorts; i++)
					audioData[offsetInShorts + i] = (short) ((i / 50) % 2 == 0 ? soundAmplitude : -soundAmplitude);
				try {
					Thread.sleep(sizeInShorts * 1000L / 44100);
				} catch (InterruptedException e) {
					return 0;
				}
				return sizeInShorts;
			}
		});
		// the phone lies locked beside the baby: FlashActivity asks to dismiss the keyguard
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		setBatteryOptimized(false);
		// Drawing over other apps is allowed at once here, where a phone needs the user to grant
		// it.
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** The microphone hears a square wave of this amplitude (0 is silence). */
	public static void setSoundAmplitude(int amplitude) {
		soundAmplitude = amplitude;
	}

	public static void setBatteryOptimized(boolean optimized) {
		Application app = RuntimeEnvironment.getApplication();
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), !optimized);
	}

	private static void addCamera(CameraManager cameras, int id, int facing, boolean flash, int[] afModes, float maxZoom, float focalLength) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, facing);
		shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
		shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
		if (flash)
			shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1, 2, 3, 4});
		shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes);
		shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
		shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraCharacteristics.LENS_FACING_FRONT ? 270 : 90);
		shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.17f, 4.55f));
		shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLength});
		// HAL formats: 0x21 JPEG, 0x22 PRIVATE, 0x23 YUV_420_888
		StreamConfiguration[] configs = {
				new StreamConfiguration(0x21, 3264, 2448, false), new StreamConfiguration(0x21, 1920, 1080, false),
				new StreamConfiguration(0x21, 640, 480, false), new StreamConfiguration(0x23, 1280, 960, false),
				new StreamConfiguration(0x23, 640, 480, false), new StreamConfiguration(0x23, 320, 240, false),
				new StreamConfiguration(0x22, 640, 480, false)};
		// No minimum frame or stall durations are listed, unlike a real camera, whose map gives
		// them for each size.
		StreamConfigurationDuration[] durations = new StreamConfigurationDuration[0];
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configs, durations, durations,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, true));
		shadowOf(cameras).addCamera(String.valueOf(id), characteristics);
		int[][] profiles = {{CamcorderProfile.QUALITY_HIGH, 1920, 1080}, {CamcorderProfile.QUALITY_1080P, 1920, 1080},
				{CamcorderProfile.QUALITY_720P, 1280, 720}, {CamcorderProfile.QUALITY_480P, 720, 480}};
		for (int[] p : profiles)
			ShadowCamcorderProfile.addProfile(id, p[0], ShadowCamcorderProfile.createProfile(30, p[0], 2, 2, 8000000, 30, p[1], p[2], 3, 128000, 48000, 1));
	}

	/**
	 * Starts the app's own activities that the app asked for, as the system would (a CLEAR_TASK
	 * start replaces a running one of the same class), and stops and destroys those that finished.
	 * Returns whether anything changed.
	 */
	public static boolean launchActivities() {
		Application app = RuntimeEnvironment.getApplication();
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			started.add(intent);
			ComponentName component = intent.getComponent();
			// Intents for other apps are only recorded in started and never launched, where a real
			// phone would start them.
			if (component == null || !component.getPackageName().equals(app.getPackageName()))
				continue;
			try {
				Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
				// Only running activities of the started class are finished, while Android's
				// CLEAR_TASK clears every activity of the task.
				if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
					for (ActivityController<? extends Activity> controller : running)
						if (type.isInstance(controller.get()))
							controller.get().finish();
				closeFinished();
				running.add(Robolectric.buildActivity(type, intent).setup());
				changed = true;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return closeFinished() || changed;
	}

	private static boolean closeFinished() {
		boolean changed = false;
		for (Iterator<ActivityController<? extends Activity>> it = running.iterator(); it.hasNext(); ) {
			ActivityController<? extends Activity> controller = it.next();
			if (controller.get().isFinishing()) {
				controller.pause().stop().destroy();
				it.remove();
				changed = true;
			}
		}
		return changed;
	}

	/** The app's activities that the phone runs now. */
	public static List<Activity> runningActivities() {
		List<Activity> activities = new ArrayList<>();
		for (ActivityController<? extends Activity> controller : running)
			activities.add(controller.get());
		return activities;
	}

	/** Runs the main thread and the app's other threads until nothing is left to do. */
	public static void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = launchActivities();
			if (!changed && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	/** Settles the phone until the condition holds, for at most the given time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			settle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
