/*
 * Takes YUV_420_888 frames written into a Surface, converts each one to RGBA, resizes it, and
 * hands the result to FrameListener as a Bitmap. When a motion listener is set, motion detection
 * runs on the resized image first. Every RenderScript object is built once in the constructor and
 * freed by release. Motion detection runs only from startMotionDetection, which sets the
 * thresholds and the listener, until clearMotionListener; frames keep flowing either way.
 */
package roza.galaxy.babymonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.Type;
import android.util.Size;
import android.view.Surface;

import app.storage.AppLog;

public class MotionFrameProcessor implements Allocation.OnBufferAvailableListener {
    private FrameListener frameListener = null;
    private MotionListener motionListener;

    private RenderScript renderScript;
    private YuvToRgbScript yuvScript;
    private ScriptIntrinsicResize resizeScript;
    private MotionDetectorScript motionScript;
    private Allocation inputAllocation;
    private Allocation rgbaAllocation;
    private Allocation outputAllocation;
    private Bitmap outputBitmap;

    public MotionFrameProcessor(Context context, Size inputSize, Size outputSize,  FrameListener frameListener) {
        this.frameListener = frameListener;
        initialize(context, inputSize, outputSize);
    }

    private void initialize(Context context, Size inputSize, Size outputSize) {
        // A low-latency context; every allocation and script below belongs to it.
        renderScript = RenderScript.create(context, RenderScript.ContextType.NORMAL, RenderScript.CREATE_FLAG_LOW_LATENCY);

        final Type yuvType =
            new Type.Builder(renderScript, Element.YUV(renderScript))
                .setX(inputSize.getWidth())
                .setY(inputSize.getHeight())
                .setYuvFormat(ImageFormat.YUV_420_888)
                .create();

        inputAllocation = Allocation.createTyped(
            renderScript,
            yuvType,
            Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT
        );

        // Each buffer that a producer queues on the input Surface triggers onBufferAvailable on
        // this object.
        inputAllocation.setOnBufferAvailableListener(this);

        final Type rgbType = Type.createXY(
            renderScript,
            Element.RGBA_8888(renderScript),
            inputSize.getWidth(),
            inputSize.getHeight()
        );

        rgbaAllocation = Allocation.createTyped(
            renderScript,
            rgbType,
            Allocation.USAGE_SCRIPT
        );

        // max makes the output at least as large as outputSize in both directions and keeps the
        // aspect ratio. For example, input 640x480 and output 320x180 give scales 0.5 and 0.375,
        // so the output is 320x240.
        float outScale = Math.max(
            (float) outputSize.getWidth() / inputSize.getWidth(),
            (float) outputSize.getHeight() / inputSize.getHeight());

        int outWidth = (int) (inputSize.getWidth() * outScale);
        int outHeight = (int) (inputSize.getHeight() * outScale);
        outputBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        // outputAllocation has the bitmap's size and format, so copyTo can fill that bitmap on
        // every frame.
        outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);

        resizeScript = ScriptIntrinsicResize.create(renderScript);
        resizeScript.setInput(rgbaAllocation);

        yuvScript = new YuvToRgbScript(renderScript);
        yuvScript.setInputAllocation(inputAllocation);

        motionScript = new MotionDetectorScript(renderScript);

        // A one-float result cell that is read after every detection pass. It starts at 0, which
        // is not reported as motion.
        final Allocation motionAllocation = Allocation.createSized(renderScript, Element.F32(renderScript), 1);
        motionAllocation.copyFrom(new float[] { 0.0f });
        motionScript.setBoundAllocation(motionAllocation);
    }

    public void release() {
        RenderScript.releaseAllContexts();
        yuvScript.destroy();
        resizeScript.destroy();
        outputAllocation.destroy();
        rgbaAllocation.destroy();
        inputAllocation.destroy();
        motionScript.destroy();
    }

    public Surface getInputSurface() {
        return inputAllocation.getSurface();
    }

    public void clearMotionListener() {
        this.motionListener = null;
    }

    public void startMotionDetection(int motionSensitivity, MotionListener motionListener) {
        this.motionListener = motionListener;

        // Index 0, 1 or 2 picks a pair, with lower thresholds at higher indexes. Any other value
        // uses the defaults, which equal index 1.
        float[] movementThresholds = new float[] { 0.2f,   0.15f,   0.07f };
        float[] stoppedThresholds =  new float[] { 0.008f, 0.005f,  0.0025f };

        float movementThreshold = 0.15f;
        float stoppedThreshold = 0.005f;
        if (motionSensitivity >= 0 && motionSensitivity < movementThresholds.length) {
            movementThreshold = movementThresholds[motionSensitivity];
            stoppedThreshold = stoppedThresholds[motionSensitivity];
        }

        // The script analyses outputAllocation, the resized image that onBufferAvailable passes to
        // detectMotion.
        motionScript.configureMotionThresholds(outputAllocation, movementThreshold, stoppedThreshold);
    }

    @Override
    public void onBufferAvailable(Allocation allocation) {
        // Without a frame listener the buffer is not received, and nothing below runs.
        if (frameListener == null) return;

        // ioReceive pulls the latest queued frame into inputAllocation, which the YUV script reads
        // as its source.
        allocation.ioReceive();
        yuvScript.convert(rgbaAllocation);
        AppLog.logNothing("bench onBufferAvailable start1");
        resizeScript.forEach_bicubic(outputAllocation);

        if (motionListener != null) {
            motionScript.detectMotion(outputAllocation);
            float[] motionFloatValue = new float[1];
            // The result is read from the bound one-float allocation, and only positive values
            // count as motion.
            motionScript.getBoundAllocation().copyTo(motionFloatValue);
            if (motionFloatValue[0] > 0) {
                motionListener.onMotion(motionFloatValue[0]);
            }
        }

        // The same Bitmap object is passed for every frame, after the resized pixels are copied
        // into it.
        outputAllocation.copyTo(outputBitmap);
        frameListener.onFrame(outputBitmap);
    }

    public interface FrameListener {
        void onFrame(Bitmap bmp);
    }

    public interface MotionListener {
        void onMotion(float motionFloatValue);
    }
}
