/*
 * Host stand-in (Robolectric shadow) for android.renderscript.RenderScript, on top of Robolectric's
 * own: an IO-input Allocation gets a Surface, and a frame sent to that Surface reaches the
 * Allocation's OnBufferAvailableListener, as the camera's frames do on a phone.
 */
package roza.galaxy.babymonitor.host;

import android.graphics.SurfaceTexture;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(RenderScript.class)
public class ShadowRenderScriptHost extends ShadowRenderScript {
	private static final Map<Surface, Long> inputs = new ConcurrentHashMap<>();

	@Resetter
	public static void resetInputs() {
		inputs.clear();
	}

	@Implementation
	protected Surface rsnAllocationGetSurface(long context, long allocation) {
		Surface surface = new Surface(new SurfaceTexture(0));
		inputs.put(surface, allocation);
		return surface;
	}

	/** Queues a frame on the surface; false when it is no Allocation's input. */
	public static boolean sendFrame(Surface surface) {
		Long allocation = inputs.get(surface);
		if (allocation == null)
			return false;
		ReflectionHelpers.callStaticMethod(Allocation.class, "sendBufferNotification", ClassParameter.from(long.class, allocation));
		return true;
	}
}
