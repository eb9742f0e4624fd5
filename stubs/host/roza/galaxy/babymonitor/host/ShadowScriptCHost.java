/*
 * Host stand-in (Robolectric shadow) for android.renderscript.ScriptC: Robolectric runs no
 * RenderScript, so a ScriptC script is created with a non-zero id, without the support check and
 * the code cache, and its kernels run nothing.
 */
package roza.galaxy.babymonitor.host;

import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

@Implements(ScriptC.class)
public class ShadowScriptCHost {
	private static final AtomicLong lastId = new AtomicLong(0x5C000);

	@Implementation
	protected static void throwExceptionIfScriptCUnsupported() {
	}

	@Implementation
	protected static long internalStringCreate(RenderScript rs, String resName, byte[] bitcode) {
		// resName and bitcode are ignored; each call just returns the next id.
		return lastId.incrementAndGet();
	}
}
