/*
 * Host stand-in (Robolectric shadow) for the camera's capture session, on top of Robolectric's own:
 * a request aimed at an ImageReader delivers one plain JPEG of the reader's size (with the
 * request's JPEG orientation in its EXIF), and a repeating request sends preview frames to its
 * other targets, five a second on the session's thread, until it is stopped, aborted or closed.
 */
package roza.galaxy.babymonitor.host;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.ExifInterface;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class ShadowCaptureSessionHost extends ShadowCameraCaptureSessionImpl {
	private static final long FRAME_MILLIS = 200;
	private static final Set<Timer> running = ConcurrentHashMap.newKeySet();
	private volatile Timer frames;

	@Resetter
	public static void reset() {
		for (Timer timer : running)
			timer.cancel();
		running.clear();
	}

	/** Whether a repeating request still sends frames: no session stopped, aborted or closed it. */
	public static boolean sendsFrames() {
		return !running.isEmpty();
	}

	@Implementation
	@Override
	protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
		stopFrames();
		Handler target = handler != null ? handler : new Handler(Looper.myLooper());
		List<Surface> surfaces = new ArrayList<>(request.getTargets());
		Timer timer = new Timer("CameraFrames", true);
		frames = timer;
		running.add(timer);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				target.post(() -> {
					for (Surface surface : surfaces)
						if (frames == timer)
							ShadowRenderScriptHost.sendFrame(surface);
				});
			}
		}, FRAME_MILLIS, FRAME_MILLIS);
		// The callback is never called and 1 is returned on every call, whereas a real session
		// reports each frame through the callback and returns a new sequence id for each request.
		return 1;
	}

	@Implementation
	@Override
	protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
		for (Surface surface : request.getTargets()) {
			ImageReader reader = readerOf(surface);
			if (reader != null) {
				Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
				// Only ImageReader targets receive an image, and it is a flat grey picture, not
				// camera content. The callback is ignored and the fixed 1 below stands in for the
				// sequence id a real capture returns.
				ShadowSurfaceImageHost.deliver(reader, jpeg(reader.getWidth(), reader.getHeight(), orientation == null ? 0 : orientation));
			}
		}
		return 1;
	}

	@Implementation
	protected void stopRepeating() {
		stopFrames();
	}

	@Implementation
	protected void abortCaptures() {
		stopFrames();
	}

	@Implementation
	@Override
	protected void close() {
		stopFrames();
		super.close();
	}

	private void stopFrames() {
		Timer timer = frames;
		frames = null;
		if (timer != null) {
			timer.cancel();
			running.remove(timer);
		}
	}

	private static ImageReader readerOf(Surface surface) {
		if (!surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface"))
			return null;
		Object shadowReader = ReflectionHelpers.getField(surface, "this$0");
		return ReflectionHelpers.getField(shadowReader, "imageReader");
	}

	private static byte[] jpeg(int width, int height, int orientation) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff808080);
		try {
			File file = File.createTempFile("capture", ".jpg");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int[] tags = {ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270};
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(tags[(orientation / 90) % 4]));
			exif.saveAttributes();
			byte[] bytes = Files.readAllBytes(file.toPath());
			file.delete();
			return bytes;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
