/*
 * Java binding for the "yuv2rgb" RenderScript script. setInputAllocation stores the YUV source in
 * the script's global slot 0, and convert runs kernel 1 over an output allocation that must hold
 * U8_4 pixels.
 */
package roza.galaxy.babymonitor;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class YuvToRgbScript extends ScriptC {

    private Element pixelElement;

    public YuvToRgbScript(RenderScript rs) {
        super(rs, "yuv2rgb", YuvToRgbBitCode.getBitCode32(), YuvToRgbBitCode.getBitCode64());
        pixelElement = Element.U8_4(rs);
    }

    public void convert(Allocation out) {
        convertWithOptions(out, null);
    }

    public void convertWithOptions(Allocation out, Script.LaunchOptions sc) {
        if (!out.getType().getElement().isCompatible(this.pixelElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // No input allocation is passed here; the kernel reads its source through the global set
        // by setInputAllocation.
        forEach(1, (Allocation) null, out, (FieldPacker) null, sc);
    }

    public synchronized void setInputAllocation(Allocation yuv_allocation) {
        setVar(/* inputAllocation */0, yuv_allocation);
    }
}
