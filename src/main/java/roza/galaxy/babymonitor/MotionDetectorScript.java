/*
 * Java binding for the "motiondetector" RenderScript script. It passes 32- and 64-bit variants to
 * ScriptC, binds a result allocation to slot 4, and calls script functions with packed arguments.
 * configureMotionThresholds calls function 0 with the image allocation and the two thresholds, and
 * detectMotion calls function 1 for each pass.
 */
package roza.galaxy.babymonitor;

import android.renderscript.Allocation;
import android.renderscript.ScriptC;

public class MotionDetectorScript extends ScriptC {
    private android.renderscript.Allocation boundAllocation;
    // pointer size decides how large packed allocation arguments are
    private static boolean is64Bit = false;
    static {
        // From API 23 the process reports this directly. Older releases read RenderScript's
        // private pointer size by reflection, treating 8 bytes as 64-bit and any failure as
        // 32-bit.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            is64Bit = android.os.Process.is64Bit();
        } else {
            try {
                java.lang.reflect.Field sPointerSizeField = android.renderscript.RenderScript.class.getDeclaredField("sPointerSize");
                sPointerSizeField.setAccessible(true);
                is64Bit = ((int) sPointerSizeField.get(null) == 8);
            } catch (Throwable throwable) {
                is64Bit = false;
            }
        }
    }

    public MotionDetectorScript(android.renderscript.RenderScript rs) {
        super(rs, "motiondetector", MotionDetectorBitCode.getBitCode32(), MotionDetectorBitCode.getBitCode64());
    }

    public void setBoundAllocation(android.renderscript.Allocation bound) {
        boundAllocation = bound;
        if (bound == null) {
            bindAllocation(null, 4);
        } else {
            bindAllocation(bound, 4);
        }
    }

    public Allocation getBoundAllocation() {
        return boundAllocation;
    }

    public void detectMotion(android.renderscript.Allocation obj) {
        // An allocation argument takes 32 bytes on 64-bit and 4 on 32-bit. Adding two floats gives
        // 40 and 12 for the threshold call.
        android.renderscript.FieldPacker arguments = new android.renderscript.FieldPacker(is64Bit ? 4 * 8 : 4);
        arguments.addObj(obj);
        invoke(1, arguments);
    }

    public void configureMotionThresholds(android.renderscript.Allocation obj, float movementThreshold, float stoppedThreshold) {
        android.renderscript.FieldPacker arguments = new android.renderscript.FieldPacker(is64Bit ? 40 : (4 + 2 * 4));
        arguments.addObj(obj);
        arguments.addF32(movementThreshold);
        arguments.addF32(stoppedThreshold);
        invoke(0, arguments);
    }
}
