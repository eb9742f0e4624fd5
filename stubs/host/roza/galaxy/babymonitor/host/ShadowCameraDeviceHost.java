/*
 * Host stand-in (Robolectric shadow) for the camera device, on top of Robolectric's own: a capture
 * session created with a null handler is configured on the calling thread's looper, as on a phone.
 */
package roza.galaxy.babymonitor.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
public class ShadowCameraDeviceHost extends ShadowCameraDeviceImpl {
	@Implementation
	@Override
	protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
		// On a thread without a looper this throws NullPointerException, where Android's camera
		// throws IllegalArgumentException.
		super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
	}
}
