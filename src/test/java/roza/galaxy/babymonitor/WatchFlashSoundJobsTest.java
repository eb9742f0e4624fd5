/*
 * Drives the app's ProviderService through a simulated watch link under Robolectric. Each test
 * gets a WatchRun that has already connected and started the camera, sends the watch's commands as
 * text or byte messages, and checks the result. A test may check the saved preferences, the
 * messages the phone sent back (sorted by their first byte), the broadcasts, or the live
 * FlashActivity. Every send settles the phone first, so the checks that follow see the work it
 * finished.
 */
package roza.galaxy.babymonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import roza.galaxy.babymonitor.host.Phone;
import roza.galaxy.babymonitor.host.ShadowRenderScriptHost;

@RunWith(RobolectricTestRunner.class)
public class WatchFlashSoundJobsTest {
	/**
	 * The app's default preferences, where the service stores every setting the watch changes.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Destroying the services after each test ends their worker threads, such as the
		// microphone's, so none outlive the test.
		WatchRun.closeAll();
	}

	/**
	 * Keeps the messages whose first byte is the kind asked for, skipping empty ones so m[0]
	 * cannot throw. The byte is signed, so a kind above 127 never matches.
	 */
	private static List<byte[]> binary(WatchRun run, int first) {
		return run.watch.getMessages().stream().filter(m -> m.length > 0 && m[0] == first).collect(Collectors.toList());
	}

	/**
	 * The matching broadcasts come back in the order they were sent, so an index counts messages
	 * from the start of the test.
	 */
	private static List<Intent> broadcasts(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
	}

	/**
	 * A FlashActivity that is finishing is skipped, because it stays in the running list until the
	 * next settle destroys it.
	 */
	private static FlashActivity liveView() {
		for (Activity activity : Phone.runningActivities())
			if (activity instanceof FlashActivity && !activity.isFinishing())
				return (FlashActivity) activity;
		return null;
	}

	@Test
	public void hardwareFlashTakesSupportedValues() {
		WatchRun run = WatchRun.started();
		// Each pair is a command text and the flash mode it must store; every send overwrites the
		// last, so "202" leaves 0.
		int[][] codes = {{203, 1}, {210, 4}, {204, 2}, {202, 0}};
		for (int[] code : codes) {
			run.send(String.valueOf(code[0]));
			// The default of -1 tells a missing key apart from mode 0.
			assertEquals(code[1], prefs.getInt("flashMode2", -1));
		}
	}

	@Test
	public void screenFlashWithoutHardwareFlash() {
		WatchRun run = WatchRun.started();
		// started() already brought one "se" message, so waiting for two means the phone has
		// answered "8" before the flash command goes out.
		run.send("8");
		assertTrue(run.awaitCount("se", 2, 5000));
		run.send("210");
		assertEquals(4, prefs.getInt("flashMode2", -1));
		FlashActivity flash = liveView();
		// The default is true, so the activity must carry hidden=false explicitly to pass.
		assertTrue(flash != null && !flash.getIntent().getBooleanExtra("hidden", true));
		assertEquals(Color.WHITE, ((ColorDrawable) flash.findViewById(R.id.flashLayout).getBackground()).getColor());
		// Two raise steps must give 0.6 both in the preference and on the open window, so the
		// change reaches the live activity.
		run.send(new byte[]{15, 3});
		run.send(new byte[]{15, 3});
		assertEquals(0.6f, prefs.getFloat("brightFlashActivity", 0), 0.001f);
		assertEquals(0.6f, flash.getWindow().getAttributes().screenBrightness, 0.001f);
		run.send(new byte[]{15, 1});
		// -1 is WindowManager's value for no override, so the window follows the system
		// brightness.
		assertEquals(-1f, prefs.getFloat("brightFlashActivity", 0), 0.001f);
		run.send("202");
		assertEquals(0, prefs.getInt("flashMode2", -1));
		// "202" finishes the activity, and the settle in send destroys it, so no live view is
		// left.
		assertEquals(null, liveView());
	}

	@Test
	public void brightnessStaysWithinItsRange() {
		WatchRun run = WatchRun.started();
		// Eight raises reach the upper limit of 1 from any start, and twelve lowers then stop at
		// 0.1, never at 0.
		for (int i = 0; i < 8; i++)
			run.send(new byte[]{15, 3});
		assertEquals(1f, prefs.getFloat("brightFlashActivity", 0), 0.001f);
		for (int i = 0; i < 12; i++)
			run.send(new byte[]{15, 2});
		assertEquals(0.1f, prefs.getFloat("brightFlashActivity", 0), 0.001f);
		// The 8 + 12 messages give 20 broadcasts, so index 19 is the last one and must carry the
		// clamped 0.1.
		assertEquals(0.1f, broadcasts(FlashActivity.brightnessAction).get(19).getFloatExtra("brightness", 0), 0.001f);
	}

	@Test
	public void noiseDetectorSendsLevels() {
		WatchRun run = WatchRun.started();
		// The amplitude is set before the detector starts, so the very first level already
		// reflects 20000.
		Phone.setSoundAmplitude(20000);
		run.send(new byte[]{20, 3});
		assertEquals(3, prefs.getInt("detectorType", 0));
		// The formula below gives 80.5, which arrives as the byte 80.
		assertTrue(Phone.waitFor(() -> !binary(run, 21).isEmpty(), 3000));
		// a square wave of 20000: (20000 + 32768) / 65536 * 100
		assertArrayEquals(new byte[]{21, 80}, binary(run, 21).get(0));
		// Each stored sensitivity is one below the byte sent: 3 gives 2 and 1 gives 0.
		run.send(new byte[]{23, 3, 1});
		assertEquals(2, prefs.getInt("motionSens", -1));
		assertEquals(0, prefs.getInt("noiseSens", -1));
		// the service's end stops the microphone
		WatchRun.closeAll();
		// Polls every thread of the JVM until no AudioLevelThread is alive, for at most 2 s.
		assertTrue(Phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof AudioLevelThread), 2000));
	}

	@Test
	public void motionDetectorSendsLevelsUntilSwitchedOff() {
		WatchRun run = WatchRun.started();
		run.send(new byte[]{20, 2});
		assertEquals(2, prefs.getInt("detectorType", 0));
		// the motion kernel's results: 0.5 * 126 + 1 and 0.1 * 126 + 1
		ShadowRenderScriptHost.setMotionLevel(0.5f);
		assertTrue(Phone.waitFor(() -> binary(run, 22).stream().anyMatch(m -> m[1] == 64), 3000));
		ShadowRenderScriptHost.setMotionLevel(0.1f);
		// 0.1 * 126 + 1 = 13.6, which arrives as 13.
		assertTrue(Phone.waitFor(() -> binary(run, 22).stream().anyMatch(m -> m[1] == 13), 3000));
		// After switching the detector off, a second of settling with a condition that never holds
		// must add no messages of kind 22.
		run.send(new byte[]{20, 1});
		int levels = binary(run, 22).size();
		Phone.waitFor(() -> false, 1000);
		assertEquals(levels, binary(run, 22).size());
		// Type 9 is not taken, so the stored type stays 1.
		run.send(new byte[]{20, 9});
		assertEquals(1, prefs.getInt("detectorType", 0));
	}

	@Test
	public void microphoneStreamsToWatchUntilStopped() {
		WatchRun run = WatchRun.started();
		Phone.setSoundAmplitude(1000);
		run.send("15");
		assertTrue(Phone.waitFor(() -> !binary(run, 10).isEmpty(), 3000));
		byte[] chunk = binary(run, 10).get(0);
		assertEquals(14114, chunk.length);
		// five samples of 1000 give 250: 122 + 1 and (1 ^ 0x40) + 1; of -1000 give 6 + 1 and (126 ^ 0x40) + 1
		assertArrayEquals(new byte[]{10, 5, 123, 66}, Arrays.copyOf(chunk, 4));
		assertArrayEquals(new byte[]{7, 63}, Arrays.copyOfRange(chunk, 22, 24));
		// The second "15" stops the stream. The 1.2 s wait lets chunks already on their way arrive
		// before the count is taken.
		run.send("15");
		Phone.waitFor(() -> false, 1200);
		int count = binary(run, 10).size();
		Phone.waitFor(() -> false, 1000);
		assertEquals(count, binary(run, 10).size());
	}

	@Test
	public void watchSoundIsPlayed() {
		List<byte[]> played = new ArrayList<>();
		// The listener is registered before the run starts, so the first write the app makes is
		// played.get(0).
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		WatchRun run = WatchRun.started();
		run.send(new byte[]{10, 5, 1, 65, 2, 65, 0, 66});
		// These are three little-endian 16-bit samples: 0, 4 and 0x01fc = 508.
		assertArrayEquals(new byte[]{0, 0, 4, 0, (byte) 0xfc, 0x01}, played.get(0));
	}

	@Test
	public void liveViewWindowModesAndBroadcasts() {
		// The activity here is built directly from an intent, not through the service.
		Phone.setUp(true);
		Intent normal = new Intent(RuntimeEnvironment.getApplication(), FlashActivity.class).putExtra("brightness", 0.7f);
		ActivityController<FlashActivity> controller = Robolectric.buildActivity(FlashActivity.class, normal).setup();
		FlashActivity flash = controller.get();
		assertEquals(0.7f, flash.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(View.VISIBLE, flash.findViewById(R.id.flashImageView).getVisibility());
		// Setting up the activity must announce it exactly once.
		assertEquals(1, broadcasts("INTENT_ACTION_LIVEVIEW_PREPARED").size());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FlashActivity.brightnessAction).putExtra("brightness", 0.3f));
		// idle() runs both receivers. The visible activity takes the new brightness but ignores a
		// stop meant only for hidden ones.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FlashActivity.stopAction).putExtra("onlyIfHidden", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.3f, flash.getWindow().getAttributes().screenBrightness, 0.001f);
		assertFalse(flash.isFinishing());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FlashActivity.stopAction));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(flash.isFinishing());
		// Driving the controller through destroy must send the closed broadcast exactly once.
		controller.pause().stop().destroy();
		assertEquals(1, broadcasts("INTENT_ACTION_LIVEVIEW_CLOSED").size());

		// The copied intent keeps brightness 0.7 and adds hidden=true, which hides the image view.
		FlashActivity hidden = Robolectric.buildActivity(FlashActivity.class, new Intent(normal).putExtra("hidden", true)).setup().get();
		assertEquals(View.INVISIBLE, hidden.findViewById(R.id.flashImageView).getVisibility());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(FlashActivity.stopAction).putExtra("onlyIfHidden", true));
		shadowOf(Looper.getMainLooper()).idle();
		// A hidden activity does finish on the stop marked onlyIfHidden.
		assertTrue(hidden.isFinishing());
	}
}
