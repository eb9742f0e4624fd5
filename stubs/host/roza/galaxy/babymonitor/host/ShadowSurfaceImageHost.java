/*
 * Host stand-in (Robolectric shadow) for an ImageReader's image, on top of Robolectric's own: the
 * JPEG that the camera stand-in delivered to the reader is the image's one plane.
 */
package roza.galaxy.babymonitor.host;

import android.graphics.Canvas;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowSurfaceImageHost extends ShadowImageReader.ShadowSurfaceImage {
	private static final Map<ImageReader, byte[]> delivered = new WeakHashMap<>();

	@RealObject
	private Object image;

	/** Queues one JPEG in the reader, which then reports an available image. */
	static void deliver(ImageReader reader, byte[] jpeg) {
		synchronized (delivered) {
			delivered.put(reader, jpeg);
		}
		Surface surface = reader.getSurface();
		Canvas canvas = surface.lockCanvas(null);
		surface.unlockCanvasAndPost(canvas);
	}

	@Implementation
	protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws ClassNotFoundException {
		ImageReader reader = ReflectionHelpers.callInstanceMethod(image, "getReader");
		byte[] jpeg;
		synchronized (delivered) {
			jpeg = delivered.get(reader);
		}
		Class<?> imageClass = image.getClass();
		Class<?> planeClass = Class.forName(imageClass.getName() + "$SurfacePlane", true, imageClass.getClassLoader());
		// numPlanes is ignored: exactly one plane is built, holding the whole delivered JPEG, or
		// an empty buffer when nothing was delivered to this reader.
		Object planes = Array.newInstance(planeClass, 1);
		Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
				ClassParameter.from(imageClass, image),
				ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0),
				ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg == null ? new byte[0] : jpeg))));
		return planes;
	}
}
