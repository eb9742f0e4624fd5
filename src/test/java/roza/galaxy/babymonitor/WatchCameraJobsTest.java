/*
 * Robolectric tests of the watch service's camera, recording and settings commands. WatchRun
 * starts the service with a connected watch; tests send text or byte commands and wait for
 * answers, which start with short codes such as "se", "er", "tr" or "lm", or carry base64 JPEG
 * frames. Saved files land under the host's external storage, where files lists a folder. tearDown
 * closes every run so no service or camera thread outlives its test.
 */
package roza.galaxy.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Objects;

import roza.galaxy.babymonitor.host.Phone;
import roza.galaxy.babymonitor.host.ShadowCaptureSessionHost;

@RunWith(RobolectricTestRunner.class)
public class WatchCameraJobsTest {
	/**
	 * Split on ';', field 0 is "se" with the offered photo sizes, 1 the chosen size, 2 the offered
	 * video qualities and 3 the chosen one; the four fields appended in cameraStartSendsCameraInfo
	 * make field 10 the one the pump tests read.
	 */
	private static final String BACK_INFO = "se4:3 (8.0 M) 3264x2448,16:9 (2.1 M) 1920x1080;4:3 (8.0 M) 3264x2448;1080p,720p,480p;480p;35;1;1;1;";
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Also closes a run that a failed assertion left open, so the next test starts without a
		// connected service.
		WatchRun.closeAll();
	}

	private static File[] files(String folder) {
		File[] files = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
		// listFiles gives null for a missing folder; the empty array lets tests count files either
		// way.
		return files == null ? new File[0] : files;
	}

	@Test
	public void watchConnectsAndDisconnects() {
		WatchRun run = WatchRun.started();
		assertEquals("SM-R800", prefs.getString("productId", ""));
		assertEquals("2.0", prefs.getString("profileVersion", ""));
		run.watch.disconnect();
		assertTrue(shadowOf(run.service.get()).isStoppedBySelf());
		// Counted before closing, so the check after closeAll sees exactly one more stop.
		long stops = liveViewStops();
		assertTrue(ShadowCaptureSessionHost.sendsFrames());
		WatchRun.closeAll();
		// disposal closes the live view and the camera, whose frames then stop
		assertEquals(stops + 1, liveViewStops());
		assertFalse(ShadowCaptureSessionHost.sendsFrames());
		// and the service's end ends its camera thread
		assertTrue(Phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("CameraThread")), 2000));
	}

	private static long liveViewStops() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> FlashActivity.stopAction.equals(i.getAction()) && !i.getBooleanExtra("onlyIfHidden", true)).count();
	}

	@Test
	public void lowMemoryClosesTheConnection() {
		WatchRun run = new WatchRun(true);
		// Called directly on the service object; it must both disconnect the watch and stop the
		// service.
		run.service.get().onLowMemory();
		assertFalse(run.watch.isConnected());
		assertTrue(shadowOf(run.service.get()).isStoppedBySelf());
	}

	@Test
	public void cameraStartSendsCameraInfo() {
		WatchRun run = WatchRun.started();
		// After a switch these trailing fields change, e.g. to ";-1;0;0;10" in
		// switchingCamerasSendsNewInfo.
		assertEquals(BACK_INFO + "-1;1;0;1", run.last("se"));
	}

	@Test
	public void cameraStartWithoutPermissionsSendsError() {
		WatchRun run = new WatchRun(false);
		// WatchRun(false) starts without the permissions, so "1" answers with an error and never
		// with camera info.
		run.send("1");
		assertTrue(run.awaitCount("er", 1, 2000));
		assertEquals("er<b>Baby Monitor</b> needs the camera, microphone and storage permissions. Open Baby Monitor on the phone to grant them.", run.last("er"));
		assertEquals(null, run.last("se"));
	}

	@Test
	public void previewFramesOnRequestAndFullScreenToggle() {
		WatchRun run = WatchRun.started();
		run.send("7");
		assertTrue(run.awaitCount("data:i;base64,", 2, 5000));
		// substring(14) drops the 14-character "data:i;base64," prefix before decoding.
		byte[] jpeg = Base64.decode(run.last("data:i;base64,").substring(14), Base64.DEFAULT);
		Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(360, frame.getWidth());
		// Each byte command 26 flips the stored fullScreen flag; the opposite defaults in the two
		// reads make sure each value was really stored.
		run.send(new byte[]{26});
		assertFalse(prefs.getBoolean("fullScreen", true));
		run.send(new byte[]{26});
		assertTrue(prefs.getBoolean("fullScreen", false));
	}

	@Test
	public void photoIsSavedInPickedFolderAndPreviewed() {
		// The picked tree maps to DCIM/Baby under the host's external storage, where files finds
		// the photo.
		prefs.edit().putString("storageLocation", "content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FBaby").commit();
		WatchRun run = WatchRun.started();
		int frames = run.watch.getMessages().size();
		run.send("2");
		assertTrue(run.awaitCount("tr", 1, 6000));
		// Between the messages present before the command and the "tr" answer, at least one image
		// message was sent.
		assertTrue(run.texts().subList(frames, run.texts().indexOf("tr")).stream().anyMatch(t -> t.startsWith("data:i;base64,")));
		File[] photos = files("DCIM/Baby");
		assertEquals(1, photos.length);
		// The saved photo has the full 3264 width of the default 4:3 size, unlike the 360-wide
		// preview frames.
		assertEquals(3264, BitmapFactory.decodeFile(photos[0].getPath()).getWidth());
		run.send("5");
		assertTrue(run.awaitCount("pv", 1, 3000));
	}

	@Test
	public void photoAskedWhileCameraOpensIsTaken() {
		WatchRun run = new WatchRun(true);
		// Reads the service's private camera handler and data processor by reflection, so these
		// field names must match the service's.
		Looper camera = ((Handler) ReflectionHelpers.getField(run.service.get(), "mCameraHandler")).getLooper();
		Object processor = ReflectionHelpers.getField(run.service.get(), "mDataProcessor");
		// Pausing the camera looper lets the test run its tasks one at a time and stop at state
		// 11.
		shadowOf(camera).pause();
		run.watch.send("1".getBytes());
		// the camera is opening (state 11): the photo comes before its first session is configured
		for (int i = 0; i < 100 && (int) ReflectionHelpers.getField(processor, "state") != 11; i++) {
			shadowOf(camera).runOneTask();
			shadowOf(Looper.getMainLooper()).idle();
			Phone.launchActivities();
		}
		// Sent while the camera looper is still paused, so the request waits behind the opening
		// camera.
		run.watch.send("2".getBytes());
		shadowOf(camera).unPause();
		assertTrue(run.awaitCount("tr", 1, 6000));
		// Without a picked folder the photo lands in DCIM/Camera.
		assertEquals(1, files("DCIM/Camera").length);
	}

	@Test
	public void photoWithoutPickedFolderGoesToCameraFolderAndCopiesToWatch() throws Exception {
		WatchRun run = WatchRun.started();
		run.send("2");
		assertTrue(run.awaitCount("tr", 1, 6000));
		File[] photos = files("DCIM/Camera");
		assertEquals(1, photos.length);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photos[0].getAbsolutePath()));
		// Command 14 copies the photo to the watch, and "fs" is the last answer.
		run.send("14");
		assertEquals("fs", run.texts().get(run.texts().size() - 1));
		byte[] copy = run.watch.getFiles().get(0);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Only the bounds are decoded: the copy is half the photo's width, 1632 of 3264.
		BitmapFactory.decodeByteArray(copy, 0, copy.length, bounds);
		assertEquals(1632, bounds.outWidth);
		String orientation = new ExifInterface(photos[0].getPath()).getAttribute(ExifInterface.TAG_ORIENTATION);
		assertNotNull(orientation);
		// The copy keeps the original's EXIF orientation.
		assertEquals(orientation, new ExifInterface(new ByteArrayInputStream(copy)).getAttribute(ExifInterface.TAG_ORIENTATION));
	}

	@Test
	public void videoRecordsPausesStopsAndDeletes() {
		prefs.edit().putString("storageLocation", "content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FBaby").commit();
		WatchRun run = WatchRun.started();
		run.send("3");
		// "3" starts recording and answers "ti"; two "4" commands each answer "pp"; "5" stops with
		// "tr"; "6" deletes the file.
		assertTrue(run.awaitCount("ti", 1, 3000));
		run.send("4");
		run.send("4");
		assertTrue(run.awaitCount("pp", 2, 2000));
		run.send("5");
		assertTrue(run.awaitCount("tr", 1, 2000));
		File[] videos = files("DCIM/Baby");
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName().endsWith(".mp4"));
		run.send("6");
		// No wait before this check: the file is gone by the time send returns.
		assertEquals(0, files("DCIM/Baby").length);
	}

	@Test
	public void audioRecordsToPickedAudioFolderAndDeletes() {
		prefs.edit().putString("storageLocationAudio", "content://com.android.externalstorage.documents/tree/primary%3AMusic%2FLullaby").commit();
		WatchRun run = WatchRun.started();
		run.send("16");
		assertTrue(run.awaitCount("ti", 1, 3000));
		run.send("5");
		assertTrue(run.awaitCount("tr", 1, 2000));
		File[] recordings = files("Music/Lullaby");
		assertEquals(1, recordings.length);
		assertTrue(recordings[0].getName().endsWith(".m4a"));
		// With an audio folder picked, nothing goes to the BabyMonitor folder.
		assertEquals(0, files("BabyMonitor").length);
		run.send("6");
		assertEquals(0, files("Music/Lullaby").length);
	}

	@Test
	public void audioRecordsToAudioFolder() {
		WatchRun run = WatchRun.started();
		run.send("16");
		assertTrue(run.awaitCount("ti", 1, 3000));
		run.send("5");
		assertTrue(run.awaitCount("tr", 1, 2000));
		// Without a picked folder the recording path handed to the media scanner lies in a
		// BabyMonitor folder.
		String scanned = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		assertTrue(scanned, scanned.contains("/BabyMonitor/") && scanned.endsWith(".m4a"));
	}

	@Test
	public void zoomStopsAtItsLimits() {
		WatchRun run = WatchRun.started();
		// "11" at the start gives one "lm" right away; six "10" give none and the seventh gives
		// the second, so six steps fit above the start; byte command 25 with 100 gives a third,
		// with 2 none.
		run.send("11");
		assertEquals(1, count(run, "lm"));
		for (int i = 0; i < 6; i++)
			run.send("10");
		assertEquals(1, count(run, "lm"));
		run.send("10");
		assertEquals(2, count(run, "lm"));
		run.send(new byte[]{25, 100, 2});
		assertEquals(3, count(run, "lm"));
		run.send(new byte[]{25, 2, 2});
		assertEquals(3, count(run, "lm"));
	}

	private static long count(WatchRun run, String text) {
		// Counts exact matches, so only messages that are "lm" alone count.
		return run.texts().stream().filter(text::equals).count();
	}

	@Test
	public void switchingCamerasSendsNewInfo() throws Exception {
		WatchRun run = WatchRun.started();
		run.send("8");
		assertTrue(run.awaitCount("se", 2, 5000));
		// After "8" the stored facing is 1 and the info ends ";-1;0;0;10"; a second "8" returns to
		// facing 0, and "9" selects facing 2.
		assertTrue(run.last("se"), run.last("se").endsWith(";-1;0;0;10"));
		assertEquals(1, prefs.getInt("cameraFacingInt", 0));
		run.send("8");
		assertTrue(run.awaitCount("se", 3, 5000));
		assertEquals(0, prefs.getInt("cameraFacingInt", -1));
		run.send("9");
		assertTrue(run.awaitCount("se", 4, 5000));
		assertEquals(2, prefs.getInt("cameraFacingInt", 0));
		assertTrue(run.last("se"), run.last("se").endsWith(";0;0;2"));
		// a front camera that is a logical multi-camera is no other facing: the back one stays
		CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		ShadowCameraCharacteristics front = Shadow.extract(cameras.getCameraCharacteristics("1"));
		front.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
		run.send("8");
		// Frames still arriving after "7" show the camera kept running after the refused switch.
		long frames = run.texts().stream().filter(t -> t.startsWith("data:i;base64,")).count();
		run.send("7");
		assertTrue(run.awaitCount("data:i;base64,", (int) frames + 1, 3000));
		assertEquals(2, prefs.getInt("cameraFacingInt", 0));
	}

	@Test
	public void chosenSizesAreStoredAndSent() {
		WatchRun run = WatchRun.started();
		// A "photo " command with a size label stores it as photoSize0 and sends it as field 1; a
		// "video " command with a quality name shows up in field 3.
		run.send("photo 16:9 (2.1 M) 1920x1080");
		assertTrue(run.awaitCount("se", 2, 5000));
		assertEquals("16:9 (2.1 M) 1920x1080", prefs.getString("photoSize0", ""));
		assertEquals("16:9 (2.1 M) 1920x1080", run.last("se").split(";")[1]);
		run.send("video 720p");
		assertTrue(run.awaitCount("se", 3, 5000));
		assertEquals("720p", run.last("se").split(";")[3]);
	}

	@Test
	public void pumpFlagFollowsTrialAndPremium() {
		WatchRun run = WatchRun.started();
		// A watch start eight days back is earlier than any stored start, so it is kept and the
		// trial has ended: field 10 is "0".
		run.send("pump:" + (System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
		assertTrue(run.awaitCount("se", 2, 3000));
		assertEquals("0", run.last("se").split(";")[10]);
		// a later start from the watch doesn't lengthen the trial
		run.send("pump:" + System.currentTimeMillis());
		assertTrue(run.awaitCount("se", 3, 3000));
		assertEquals("0", run.last("se").split(";")[10]);
		prefs.edit().putBoolean("isPremium", true).commit();
		// Text that is no number changes nothing, and premium alone sets field 10 to "1".
		run.send("pump:x");
		assertTrue(run.awaitCount("se", 4, 3000));
		assertEquals("1", run.last("se").split(";")[10]);
	}

	@Test
	public void pumpFlagCountsTheWatchTrial() {
		WatchRun run = WatchRun.started();
		// With no stored start, a watch start of now begins an active trial, so field 10 is "1"
		// and the camera part is unchanged.
		run.send("pump:" + System.currentTimeMillis());
		assertTrue(run.awaitCount("se", 2, 3000));
		assertEquals("1", run.last("se").split(";")[10]);
		assertTrue(Objects.requireNonNull(run.last("se")).startsWith(BACK_INFO));
	}
}
