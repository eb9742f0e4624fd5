/*
 * Host stand-in (Robolectric shadow) for android.renderscript.RenderScript, on top of Robolectric's
 * own: an IO-input Allocation gets a Surface, and a frame sent to that Surface reaches the
 * Allocation's OnBufferAvailableListener, as the camera's frames do on a phone. The motion kernel
 * runs nothing here: when a script's invokable 1 (detectMotion) runs, the allocation bound at its
 * global slot 4 gets the level a test set (0, nothing moved, unless a test's own call sets it),
 * and reading that allocation gives it back.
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
	private static final Map<Long, Long> motionResults = new ConcurrentHashMap<>();
	private static final Map<Long, Float> written = new ConcurrentHashMap<>();
	private static volatile float motionLevel = 0;

	@Resetter
	public static void resetInputs() {
		inputs.clear();
		motionResults.clear();
		written.clear();
		motionLevel = 0;
	}

	/** For tests only: the level the motion kernel leaves in its result from now on. */
	public static void setMotionLevel(float level) {
		motionLevel = level;
	}

	@Implementation
	protected void rsnScriptBindAllocation(long context, long script, long allocation, int slot) {
		// Allocations bound at any other slot are dropped in this stub, where RenderScript binds
		// them all.
		if (slot == 4)
			motionResults.put(script, allocation);
	}

	@Implementation
	protected void rsnScriptInvokeV(long context, long script, int slot, byte[] params) {
		Long result = motionResults.get(script);
		if (slot == 1 && result != null)
			written.put(result, motionLevel);
	}

	@Implementation
	protected void rsnAllocationRead(long context, long allocation, Object data, int dataType, int size, boolean usePadding) {
		Float value = written.get(allocation);
		// Only the first float is filled and other array types are left untouched, unlike
		// RenderScript, which copies the whole allocation into data.
		if (value != null && data instanceof float[])
			((float[]) data)[0] = value;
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
