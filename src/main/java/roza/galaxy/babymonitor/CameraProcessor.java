/*
 * Runs a camera on the device and drives it from byte messages that processData receives over a
 * connection. It sends back preview frames, status messages and saved files. processData routes
 * one-byte binary commands, and numeric or prefixed text commands, to photo, recording, zoom,
 * setting, camera-switching and audio methods. An integer state field is shared by the device and
 * session callbacks, the capture callback and those command methods, and it decides which steps
 * may run. The first message while state is 10 runs initCamera, which goes through openCameraById,
 * configureCamera and openCamera; onOpened then creates a session whose onConfigured starts the
 * repeating preview. Frames from MotionFrameProcessor are drawn into a fixed-size bitmap and
 * queued as base64 JPEG messages that go out when the peer asks for them.
 */
package roza.galaxy.babymonitor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Base64;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.widget.Toast;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import app.storage.AppLog;
import app.storage.AppSettings;
import app.storage.FileStorage;
import app.storage.MediaTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implements processData and dispose for AudioDataListener. The constructor only registers the
 * accelerometer listener and the live-view receiver; no camera opens until processData is first
 * called.
 */
public class CameraProcessor implements AudioDataListener {

    // Constant names are sent as message prefixes, so they must not be renamed
    private enum MessageCode {
        /**
         * Followed by the text ta:i;base64, and an encoded JPEG, both in previewCallback and in
         * sendBitmap.
         */
        da,
        /**
         * Sent after a photo has been written and shown, and after a recording stops.
         */
        tr,
        /**
         * Sent when a newly configured session moves state from 4 back to 0.
         */
        pv,
        /**
         * Sent once mediaRecorder.start succeeds.
         */
        ti,
        /**
         * Sent for both a pause and a resume.
         */
        pp,
        /**
         * Prefix of the semicolon-separated camera info built by sendCameraInfo.
         */
        se,
        /**
         * Prefix of the text that showToast also shows locally.
         */
        er,
        /**
         * Prefix of the low-memory text from logMemoryUsage.
         */
        ip,
        /**
         * Sent just before copyToWatch hands a file to fileTransfer.
         */
        fs,
        /**
         * Sent whenever setZoom or moveZoomPoint clamps a value at a limit.
         */
        lm
    }

    /**
     * Picks what zoomBy changes: zoom changes zoomLevel, and each other value steps the Stepper
     * that getControl returns for it.
     */
    private enum ControlMode {
        zoom,
        flash,
        exposure,
        wb,
        effect,
        scene
    }

    /**
     * Starts at 10, the value processData and onOpened treat as not initialised.
     */
    private int state = 10;
    /**
     * Set when the peer asks for a frame before one is ready; previewCallback then sends the next
     * frame at once. onConfigured also sets it, so the first frame of a new session goes out
     * unasked.
     */
    private boolean pendingSend = false;
    /**
     * Set by recreateSession when no session object exists yet. onConfigured then does not keep
     * the session it receives and calls createSession again, so the surface set matches the state
     * at that time.
     */
    private boolean restartSession = false;
    private CameraCaptureSession captureSession = null;
    private Context context;
    /**
     * Target of the last photo or recording. outputUri is null when a plain file was used, and
     * outputFile is filled whenever FileStorage can resolve one; deleteFile, stopRecord and
     * copyToWatch read them.
     */
    private Uri outputUri;
    private File outputFile;

    /**
     * Runs when the one-image JPEG reader holds a captured still. State 4 is set first so
     * sendPendingImage holds back preview frames while the photo is saved and shown. The bytes go
     * either to a storage URI or, when the URI comes back empty, to a plain file written through a
     * channel. That write leaves the buffer at its end, which is why showPicture rewinds it.
     */
    private final ImageReader.OnImageAvailableListener imageListener = reader -> {
        setState(4);
        try (Image image = reader.acquireNextImage()) {
            ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
            FileStorage fileStorage = new FileStorage(context);
            MediaTypes.MediaType type = MediaTypes.MediaType.image;
            outputUri = fileStorage.createMediaUri(type, Bitmap.CompressFormat.JPEG.ordinal());
            // The same empty-URI fallback that prepareRecorder uses; the file is opened in append
            // mode.
            if (outputUri.toString().isEmpty()) {
                outputUri = null;
                outputFile = fileStorage.createMediaFile(type, Bitmap.CompressFormat.JPEG.ordinal());

                try (FileChannel fileChannel = new FileOutputStream(outputFile, true).getChannel()) {
                    if (fileChannel != null) {
                        if (fileChannel.isOpen()) {
                            fileChannel.write(byteBuffer);
                            scanFile(outputFile.getAbsolutePath());
                        }
                    }
                }
            } else {
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(outputUri)) {
                    if (outputStream != null) {
                        // The buffer is rewound here and again in showPicture, because each read
                        // consumes it.
                        byteBuffer.rewind();
                        byte[] bytes = new byte[byteBuffer.remaining()];
                        byteBuffer.get(bytes);
                        outputStream.write(bytes);
                    }
                }
                // The file is resolved from the URI so that showPicture can read its EXIF
                // orientation; a null result ends in the IOException below, and no tr is sent.
                outputFile = fileStorage.getFileFromUri(outputUri, false);
            }

            if (outputFile == null) {
                throw new IOException("File not found");
            }
            // showPicture draws the photo into previewBitmap and sends it; tr then tells the peer
            // the capture is done, while state stays 4 until a new session is configured.
            showPicture(byteBuffer, outputFile.getAbsolutePath());
            sendMessage(MessageCode.tr.toString());
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.exception("onPictureTaken.IOException", e);
        }
    };

    /**
     * Kept through the deferred live-view start, so the receiver's state-14 branch can call
     * takeVideo with the same type.
     */
    private MediaTypes.MediaType recordType;
    private Handler handler;
    private ScheduledExecutorService executor;
    private Bitmap previewBitmap;
    private Canvas canvas;
    private Bitmap maskBitmap;
    private ServiceConnection connection;
    private BroadcastReceiver screenReceiver;
    private String pendingMessage;
    private MotionFrameProcessor previewRenderer;
    private boolean fullScreen = false;
    /**
     * Size of previewBitmap and so of every frame sent. initCamera may replace it before the
     * bitmap is created; later replacements would not resize the bitmap.
     */
    private PreviewSize previewSize = new PreviewSize(360, 360, true);
    private OrientationSensor orientationSensor;
    /**
     * Compared with the camera2 constants: LENS_FACING_FRONT is 0 and LENS_FACING_BACK is 1, the
     * value that choosePhotoSize tests.
     */
    private int lensFacing = 0;
    private Paint paint;
    /**
     * Composes each frame from the motion processor into previewBitmap. When not full screen, the
     * frame is fitted inside with black around it; in full screen it is centred at its own size.
     * It is then rotated about the bitmap centre by the device and sensor rotation, and overlaid
     * with the mask when enabled. A ring marks the photo steps: radius 70 while focus locks (state
     * 1), and radius 30 during precapture and capture (states 2, 3 and 9).
     */
    private final MotionFrameProcessor.FrameListener previewCallback = bmp -> {
        Matrix matrix = new Matrix();
        if (!fullScreen) {
            canvas.drawColor(0xff000000);
            // Fit scale. Example: a 360x360 preview with a 640x480 frame gives min(0.5625, 0.75) =
            // 0.5625, so the frame is drawn 360x270.
            float scale = Math.min(((float) previewSize.getWidth() / bmp.getWidth()), ((float) previewSize.getHeight() / bmp.getHeight()));
            // The scaling pivot sits on the left edge at mid-height for landscape frames, and on
            // the top edge at mid-width for portrait frames.
            if (bmp.getHeight() < bmp.getWidth()) {
                matrix.setScale(scale, scale, 0, previewSize.getHeight() / 2);
            } else {
                matrix.setScale(scale, scale, previewSize.getWidth() / 2, 0);
            }
        } else {
            // No scaling here: a frame larger than the bitmap is cut off at its edges. Example: a
            // 480x640 frame on 360x360 is shifted by (-60, -140).
            matrix.setTranslate((previewSize.getWidth() - bmp.getWidth()) / 2, (previewSize.getHeight() - bmp.getHeight()) / 2);
        }
        // Rotation is applied after scaling and translation, so it turns the placed frame around
        // the bitmap centre.
        matrix.postRotate(orientationSensor.computeRotation(lensFacing), (float) previewSize.getWidth() / 2, (float) previewSize.getHeight() / 2);
        canvas.drawBitmap(bmp, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        if (previewSize.hasMaskEnabled()) {
            canvas.drawBitmap(maskBitmap, 0, 0, null);
        }
        if (state == 1) {
            canvas.drawCircle((float) previewSize.getWidth() / 2, (float) previewSize.getHeight() / 2, 70, paint);
        } else if (state == 2 || state == 3 || state == 9) {
            canvas.drawCircle((float) previewSize.getWidth() / 2, (float) previewSize.getHeight() / 2, 30, paint);
        }

        // Every frame is encoded, quality 50, even if it is never sent; only the newest one is
        // kept in pendingMessage.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        previewBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
        pendingMessage = MessageCode.da + "ta:i;base64," +
                Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP | Base64.NO_CLOSE);
        // Set by an earlier request that found no frame ready; sendPendingImage then sends this
        // frame and clears the flag.
        if (pendingSend) {
            sendPendingImage();
        }
    };
    private AudioLevelThread audioLevelThread;
    /**
     * Fallback scheduled by takePhoto, which captures after 3 s even if the focus and exposure
     * checks never pass; captureStillPicture cancels it.
     */
    private ScheduledFuture<?> captureTimer;
    private MediaRecorder mediaRecorder;
    private Surface recorderSurface;
    private SAFileTransfer fileTransfer;
    private Point zoomPoint;
    private Rect activeArea;
    private String cameraId;
    private AppSettings prefs;
    private int afMode;
    /**
     * Set by the PREPARED broadcast and cleared by CLOSED. On API 30 and later, camera, audio and
     * record starts wait for it and start the hidden FlashActivity instead.
     */
    private Boolean liveViewReady = false;
    private int retryCount = 0;
    private FlashMode flashMode;
    private WhiteBalanceMode whiteBalanceMode;
    private SceneMode sceneMode;
    private ColorEffectMode effectMode;
    /**
     * zoomLevel runs from 1 to maxZoom in steps of 0.5; applyRequestParams divides the active
     * array by it to get the crop region.
     */
    private int maxZoom;
    private float zoomLevel;
    /**
     * Created on the first playable sound packet and kept for later packets; dispose releases it.
     */
    AudioTrack audioTrack = null;
    private FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();

    /**
     * Device lifecycle. onOpened continues the open that openCamera started, and errors or
     * disconnection tear down both the camera and the connection.
     */
    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            AppLog.log("Camera2.cameraDeviceStateCallback.onOpened");
            // dispose sets state 10 last, so a device that finishes opening after teardown is
            // closed at once rather than kept.
            if (state != 10) {
                // Camera info goes out before the session is built, so the peer gets the option
                // lists for this id first.
                sendCameraInfo(cameraDevice.getId());
                CameraProcessor.this.cameraDevice = cameraDevice;
                setState(0);
                createSession();
            } else {
                cameraDevice.close();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            AppLog.log("Camera2.cameraDeviceStateCallback.onDisconnected");
            // A disconnect closes the camera and ends the connection, with no retry.
            showToast(R.string.camera_not_accessible);
            closeCamera();
            cameraDevice.close();
            connection.close();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int i) {
            // The cases are the StateCallback error codes named in the logs. Only
            // ERROR_CAMERA_DISABLED reopens the camera. Every other code, or a retry that is
            // refused, ends in the full teardown below.
            switch (i) {
                case 1:
                    showToast(R.string.camera_not_accessible);
                    AppLog.log("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_IN_USE");
                    break;
                case 2:
                    AppLog.log("Camera2.cameraDeviceStateCallback.onError: ERROR_MAX_CAMERAS_IN_USE");
                    break;
                case 3:
                    AppLog.log("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_DISABLED");
                    // retryWithDelay(false) keeps counting up, and openCamera leaves retryCount
                    // alone while state is still 11, so a camera stuck in opening is reopened at
                    // most three times, after 100, 200 and 300 ms of sleep on the callback thread.
                    if (state != 10 && retryWithDelay(false)) {
                        cameraDevice.close();
                        openCamera(cameraDevice.getId());
                        return;
                    }
                    break;
                case 4:
                    AppLog.log("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_DEVICE");
                    break;
                case 5:
                    AppLog.log("Camera2.cameraDeviceStateCallback.onError: ERROR_CAMERA_SERVICE");
                    break;
            }

            closeCamera();
            cameraDevice.close();
            connection.close();
        }

        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);

            AppLog.log("Camera2.cameraDeviceStateCallback.onClosed");
            // Clearing the field makes the methods that check cameraDevice for null stop issuing
            // requests.
            cameraDevice = null;
        }
    };
    /**
     * Builder of the current repeating request, rebuilt by updatePreview. takePhoto needs it, and
     * captureStillPicture reuses it for the still.
     */
    private CaptureRequest.Builder captureRequestBuilder;

    /**
     * Moves a photo forward through state 1 (AF triggered), 2 (precapture triggered) and 3
     * (precapture sequence finished) until a result allows captureStillPicture. That call sets
     * state 9, so later results are ignored. It receives both the one-shot trigger results and the
     * repeating preview results.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            checkStillReady(result, request);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            checkStillReady(result, request);
        }

        // True when the request forces the flash, or uses an auto-flash AE mode and the result
        // reports FLASH_REQUIRED. A request with no AE mode gives false.
        private boolean isFlashRequired(CaptureRequest request, CaptureResult result) {
            Integer modeObj = request.get(CaptureRequest.CONTROL_AE_MODE);
            if (modeObj != null && modeObj == CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH) {
                return true;
            }
            Integer stateObj = result.get(CaptureResult.CONTROL_AE_STATE);
            return modeObj != null
                    && (modeObj == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH || modeObj == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE)
                    && stateObj != null && stateObj == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
        }

        // Any reported AF state other than the two scanning states counts as settled, so INACTIVE
        // and NOT_FOCUSED_LOCKED pass too; a missing state fails.
        private boolean isAfLocked(CaptureResult result) {
            Integer modeAf = result.get(CaptureResult.CONTROL_AF_STATE);
            return modeAf != null && modeAf != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN && modeAf != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
        }

        // A device that does not report AE state is treated as ready; otherwise AE must be
        // converged or locked.
        private boolean isAeReady(CaptureResult result) {
            Integer modeAe = result.get(CaptureResult.CONTROL_AE_STATE);
            return modeAe == null || modeAe == CaptureResult.CONTROL_AE_STATE_CONVERGED || modeAe == CaptureResult.CONTROL_AE_STATE_LOCKED;
        }

        // Anything but SEARCHING, or no report at all, counts as ready for white balance.
        private boolean isAwbReady(CaptureResult result) {
            Integer modeAwb = result.get(CaptureResult.CONTROL_AWB_STATE);
            return modeAwb == null || modeAwb != CameraMetadata.CONTROL_AWB_STATE_SEARCHING;
        }

        private void checkStillReady(CaptureResult result, CaptureRequest request) {
            switch (state) {
                // After the AF trigger: once focus settles, capture at once when AE and AWB are
                // ready and no flash is needed. Otherwise run precapture, which moves the state to
                // 2.
                case 1:
                    if (isAfLocked(result)) {
                        if (isAeReady(result) && isAwbReady(result) && !isFlashRequired(request, result)) {
                            captureStillPicture();
                        } else {
                            runPrecapture();
                        }
                        break;
                    }
                    break;
                // Waits for the precapture trigger to bring every check to ready. If the trigger
                // sequence ends first, the sequence callbacks move on to the looser state 3.
                case 2:
                    if (isAfLocked(result) && isAeReady(result) && isAwbReady(result) && !isFlashRequired(request, result)) {
                        captureStillPicture();
                    }
                    break;
                // Accepts any AE state except PRECAPTURE and SEARCHING, so FLASH_REQUIRED no
                // longer blocks the capture, but a missing AE state does.
                case 3:
                    Integer modeAe = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (modeAe != null && modeAe != CaptureResult.CONTROL_AE_STATE_PRECAPTURE && modeAe != CaptureResult.CONTROL_AE_STATE_SEARCHING &&
                            isAfLocked(result) && isAwbReady(result)) {
                        captureStillPicture();
                    }
                    break;
            }
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }

        // The precapture trigger is a single capture. When its sequence completes or is aborted,
        // state 2 becomes 3 and the repeating results are judged by the state-3 test.
        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            if (state == 2) {
                setState(3);
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            if (state == 2) {
                setState(3);
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            AppLog.log("Camera2.mPhotoCaptureCallback.onCaptureFailed()");
        }
    };
    private ImageReader imageReader;
    /**
     * Toggled by text command 15. When it is on and no recorder runs, the PREPARED broadcast
     * restarts audio streaming after a deferred start.
     */
    private boolean soundOn = false;
    /**
     * Sent as the '1' or '0' field in the camera info message.
     */
    private boolean pumpEnabled = false;
    private ExposureControl exposureControl;
    private ControlMode controlMode = ControlMode.zoom;
    /**
     * Sensor rotation in degrees from the characteristics, 0 when not reported; computeRotation
     * combines it with the device rotation.
     */
    private int sensorOrientation;
    private AudioRecorderThread audioRecorder;
    /**
     * Actions of the broadcasts that set and clear liveViewReady; initReceiver registers for both.
     */
    private static final String INTENT_ACTION_LIVEVIEW_PREPARED = "INTENT_ACTION_LIVEVIEW_PREPARED";
    private static final String INTENT_ACTION_LIVEVIEW_CLOSED = "INTENT_ACTION_LIVEVIEW_CLOSED";
    private CameraDevice cameraDevice;


    /**
     * Preview dimensions plus whether the mask overlay is drawn; all fields are set only in the
     * constructor.
     */
    public class PreviewSize {
        private boolean hasMask;
        private int width;
        private int height;

        public PreviewSize(int width, int height, boolean hasMask) {
            this.hasMask = hasMask;
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public Size toSize() {
            return new Size(getWidth(), getHeight());
        }

        public int getWidth() {
            return width;
        }

        public boolean hasMaskEnabled() {
            return hasMask;
        }
    }

    /**
     * Tracks the device rotation in 90-degree steps from the accelerometer. It turns that into the
     * rotation used for preview frames, JPEG orientation, the video orientation hint and
     * zoom-point movement.
     */
    private class OrientationSensor implements SensorEventListener {
        private int deviceRotation = 0;

        private OrientationSensor() {
        }

        /**
         * Front lenses add the device rotation and other lenses subtract it. Example: sensor 90
         * and device 270 give (90 - 270 + 360) % 360 = 180 for a back lens, and (90 + 270) % 360 =
         * 0 for a front lens.
         */
        private int computeRotation(int facing) {
            if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return (sensorOrientation + deviceRotation) % 360;
            } else {
                return (sensorOrientation - deviceRotation + 360) % 360;
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float ax = event.values[0];
                float ay = event.values[1];
                if (Math.abs(ax) > Math.abs(2f * ay)) {
                    if (ax > 4.5) {
                        deviceRotation = 90;
                    } else if (ax < -4.5) {
                        deviceRotation = 270;
                    }
                } else if (Math.abs(ay) > Math.abs(2f * ax)) {
                    if (ay > 4.5) {
                        deviceRotation = 0;
                    } else if (ay < -4.5) {
                        deviceRotation = 180;
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * The timer fires on the executor thread, so the capture is posted to the handler to run on
     * the same thread as the other camera calls made from received commands.
     */
    private void postStillCapture() {
        handler.post(() -> captureStill());
    }

    private void captureStill() {
        captureStillPicture();
    }

    /**
     * Sends one preview-template capture with AF_TRIGGER_START and the current settings. State 1
     * is set before the capture so that checkStillReady, which sees this result and the repeating
     * ones, starts waiting for focus.
     */
    private void lockFocus() {
        AppLog.log("Camera2.lockFocus()");
        try {
            CaptureRequest.Builder requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewRenderer.getInputSurface());
            applyRequestParams(requestBuilder);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            setState(1);
            captureSession.capture(requestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }


    /**
     * Opens the camera only when camera permission is granted. On API 30 and later, or with saved
     * flash value 4, the live view must be ready first: state 13 is set and the hidden
     * FlashActivity starts, and the PREPARED broadcast calls this method again with cameraId.
     */
    private void openCamera(String cameraId) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null && context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if ((prefs.getInt("flashMode2", -1) == 4 || Build.VERSION.SDK_INT >= 30) && !liveViewReady) {
                setState(13); //initing live view
                startFlashActivity(true);
            } else {
                // A reopening from onError arrives with state still 11, so the retry count carries
                // on instead of starting over.
                if (state != 11) {
                    retryCount = 0;
                }
                setState(11); //opening camera
                // Reapplied here so that motion detection attaches to the new previewRenderer that
                // configureCamera created.
                setDetector(prefs.getInt("detectorType", 1));
                try {
                    cameraManager.openCamera(cameraId, cameraStateCallback, null);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                    AppLog.exception(e);
                }
            }
        }
    }

    /**
     * Plays a sound packet from the peer. Byte 1 divides 44100 to give the playback rate, and
     * bytes from index 2 on are turned into 16-bit samples two at a time. A packet shorter than 2
     * bytes, or with byte 1 equal to 0, is skipped, which also keeps the division from being by
     * zero.
     */
    private void playAudio(byte[] buffer) {
        if (buffer.length < 2 || buffer[1] == 0) {
            return;
        }
        if (audioTrack == null) {
            // The track is created once, with the rate taken from the first packet. Its buffer is
            // at least three packets or the platform minimum for 44100 Hz mono 16-bit, whichever
            // is larger.
            int audioLength = Math.max(buffer.length * 3, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audioLength, AudioTrack.MODE_STREAM);
            // Example: byte 1 equal to 4 sets 11025 Hz. Later packets do not change the rate.
            audioTrack.setPlaybackRate(44100 / buffer[1]);
            audioTrack.play();
        }
        short sData[] = new short[(buffer.length - 2) / 2];
        for (int i = 2, j = 0; j < sData.length; i += 2, j++) {
            // Java bytes are signed, so input bytes above 127 enter this formula as negative
            // values; the result is cast to short.
            sData[j] = (short) ((buffer[i] + buffer[i + 1] * 128 - 0x2081) * 4);
        }
        // A non-blocking write may accept fewer samples than given, and the rest are not queued.
        audioTrack.write(sData, 0, sData.length, AudioTrack.WRITE_NON_BLOCKING);
    }

    /**
     * Switches between recording (5) and paused (7); MediaRecorder pause and resume need API 24.
     * In any other state, or below API 24, nothing happens and no message is sent.
     */
    private void pauseRecording() {
        AppLog.log("Camera2.pauseRecord()");
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (state == 7) { // paused
                AppLog.log("resuming...");
                setState(5);
                mediaRecorder.resume();
                sendMessage(MessageCode.pp.toString());
            } else if (state == 5) { // recording
                AppLog.log("pausing...");
                setState(7);
                mediaRecorder.pause();
                sendMessage(MessageCode.pp.toString());
            }
        }
    }

    private void setSoundPlaying(boolean needPlay) {
        playSound(needPlay, true);
    }

    /**
     * Starts or stops streaming microphone audio to the peer. A thread is created only when none
     * exists, so repeated start requests do nothing.
     */
    private void playSound(boolean needPlay, boolean tryMore) {
        AppLog.log("Camera2.playSound(" + needPlay + ")");
        if (needPlay) {
            if (audioRecorder == null) {
                // On API 30 and later without the live view, only the hidden FlashActivity starts
                // here. The PREPARED broadcast calls this again when soundOn is set.
                if (Build.VERSION.SDK_INT >= 30 && !liveViewReady) {
                    startFlashActivity(true);
                } else {
                    audioRecorder = new AudioRecorderThread(new AudioRecorderThread.RecorderListener() {
                        @Override
                        public void onRecordingError() {
                            audioRecorder = null;
                            // The first call resets the shared retry count and each retry passes
                            // false, so after the first failure there are at most three restarts,
                            // with growing sleeps.
                            if (retryWithDelay(tryMore)) {
                                playSound(true, false);
                            }
                        }

                        @Override
                        public void onAudioData(byte[] data) {
                            // Audio chunks are posted to the handler, so connection sends run on
                            // the handler's thread and not on the recorder thread.
                            handler.post(() -> sendData(data));
                        }

                        @Override
                        public void onRecordingStarted() {
                            // Once capture runs, the hidden live-view screen is no longer needed,
                            // so it is closed.
                            stopLiveView(true);
                        }

                        private void sendData(byte[] data) {
                            connection.sendMessage(data);
                        }
                    });
                }
            }
        } else {
            if (audioRecorder != null) {
                audioRecorder.stopRecording();
                audioRecorder = null;
            }
        }
    }

    /**
     * Replaces the capture session so that createSession picks surfaces for the current state,
     * such as the recorder surface after takeRecord or the JPEG reader after a recording.
     */
    private void recreateSession() {
        if (cameraDevice == null) {
            return;
        }
        if (captureSession != null) {
            AppLog.log("Camera2.recreateSession() mCaptureSession");
            try {
                // abortCaptures can throw on a session that is already closed; the close and the
                // clearing in finally still run.
                captureSession.abortCaptures();
            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            } finally {
                captureSession.close();
                captureSession = null;
            }
            createSession();
        } else {
            AppLog.log("Camera2.recreateSession() mRestartSessionFlag");
            // No session object yet, but one may be configuring; onConfigured sees the flag and
            // builds a fresh session in its place.
            restartSession = true;
        }
    }


    /**
     * Only the sign of the direction matters for zoom, while other controls get the value as their
     * step; a control the camera lacks is null and the command is ignored.
     */
    private void zoomBy(int zoomDirection) {
        if (controlMode == ControlMode.zoom) {
            if (zoomDirection > 0) {
                zoomIn();
            } else {
                zoomOut();
            }
        } else {
            if (getControl(controlMode) != null) {
                getControl(controlMode).step(zoomDirection);
                updatePreview();
            }
        }
    }

    /**
     * Returns null for zoom and for any control that configureCamera left null because the camera
     * lists no modes for it.
     */
    private Stepper getControl(ControlMode controlMode) {
        switch (controlMode) {
            case flash:
                return flashMode;
            case wb:
                return whiteBalanceMode;
            case effect:
                return effectMode;
            case scene:
                return sceneMode;
            case exposure:
                return exposureControl;
            case zoom:
            default:
                return null;
        }
    }

    private void zoomIn() {
        setZoom(zoomLevel + 0.5f);
    }

    /**
     * Encodes the camera for the info message. The tens part is 0 for a back lens and 10 for any
     * other facing. The units part is 0 when at most one usable camera has this facing; otherwise
     * it is 1, 2 or 3 as this camera's angle of view is equal to, wider than or narrower than that
     * of the lowest-indexed usable camera with the same facing. Usable means backward compatible
     * and not a logical multi-camera.
     */
    private int computeCameraTypeCode(String cameraId){
        int cameraTypeCode = 0;
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return cameraTypeCode;
        }
        int cFacing;
        float focalAngle, firstFocalAngle;
        int sameFacingCount = 0;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer facingObj = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A camera that reports no facing is treated as a back camera here and in the loop
            // below.
            int currentFacing = facingObj == null ? CameraMetadata.LENS_FACING_BACK : facingObj;
            if (currentFacing == CameraMetadata.LENS_FACING_BACK){
                cameraTypeCode = 0;
            } else {
                cameraTypeCode = 10;
            }
            focalAngle = computeFocalAngle(characteristics);
            firstFocalAngle = 0f;
            // Counting down means the last match, and so firstFocalAngle, is the lowest index.
            // Example: back camera 0 plus another back camera 2 gives count 2 and firstFocalAngle
            // from camera 0; opened as camera 0 the result is 1.
            for (int i = cameraManager.getCameraIdList().length; --i >= 0;) {
                characteristics = cameraManager.getCameraCharacteristics(cameraManager.getCameraIdList()[i]);
                facingObj = characteristics.get(CameraCharacteristics.LENS_FACING);
                cFacing = facingObj == null ? CameraMetadata.LENS_FACING_BACK : facingObj;
                int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (currentFacing == cFacing &&
                        ArrayUtils.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) &&
                        !ArrayUtils.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {
                    sameFacingCount++;
                    firstFocalAngle = computeFocalAngle(characteristics);
                }
            }
        } catch (CameraAccessException e) {
            handleCameraError(e);
            return 0;
        }
        // With one or no matching camera, the angle comparison is skipped.
        if (sameFacingCount <= 1) {
            return cameraTypeCode + 0;
        } else if (focalAngle == firstFocalAngle) {
            return cameraTypeCode + 1;
        } else if (focalAngle > firstFocalAngle) {
            return cameraTypeCode + 2;
        } else {
            return cameraTypeCode + 3;
        }
    }

    /**
     * Horizontal angle of view in radians, 2 * atan(width / (2 * first focal length)). Example: a
     * 6.4 mm width and 4.0 mm focal length give 2 * atan(0.8), about 1.35.
     */
    private float computeFocalAngle(CameraCharacteristics characteristics) {
        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (physicalSize != null) {
            float widthMm = physicalSize.getWidth();
            Rect preRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
            Size activeSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            if (preRect != null && activeSize != null) {
                // The physical width is scaled by the share of the pixel array that the
                // pre-correction active area covers, so only the usable width counts.
                widthMm *= (float) preRect.width() / activeSize.getWidth();
            }
            float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (focalLengths != null && focalLengths.length > 0) {
                double p = Math.atan2(widthMm, (2 * focalLengths[0]));
                return (float) (p * 2);
            }
        }
        // Cameras missing the size or focal lengths all get 1, and so compare as equal in
        // computeCameraTypeCode.
        return 1f;
    }

    private void zoomOut() {
        setZoom(zoomLevel - 0.5f);
    }


    /**
     * Sends one capture with AE_PRECAPTURE_TRIGGER_START. State 2 is set first so that
     * checkStillReady and the sequence callbacks can follow the metering before the still.
     */
    private void runPrecapture() {
        AppLog.log("Camera2.runPrecaptureSequence()");
        try {
            CaptureRequest.Builder newCaptureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            newCaptureRequestBuilder.addTarget(previewRenderer.getInputSurface());
            applyRequestParams(newCaptureRequestBuilder);
            newCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            setState(2);
            captureSession.capture(newCaptureRequestBuilder.build(), captureCallback, null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Registers the path with the media scanner; the call returns before the scan finishes.
     */
    private void scanFile(String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Orders sizes by pixel area; signum keeps the result at -1, 0 or 1.
     */
    static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size o1, Size o2) {
            return Integer.signum(o1.getWidth() * o1.getHeight() -
                    o2.getWidth() * o2.getHeight());
        }
    }

    /**
     * Sends a bitmap at once as a quality-50 base64 JPEG with the da prefix, bypassing
     * pendingMessage and the state-4 hold; a null bitmap or connection sends nothing.
     */
    private void sendBitmap(Bitmap bitmap){
        if (bitmap != null && connection != null) {
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outstr);
            byte[] byteArray = outstr.toByteArray();
            connection.sendMessage(MessageCode.da + "ta:i;base64," + Base64.encodeToString(byteArray, Base64.NO_WRAP));
        }
    }

    /**
     * Answers the peer's frame request. In state 4, while a photo or recording result is shown,
     * nothing is sent and nothing is recorded. Otherwise the stored frame is sent and cleared, or,
     * when none is stored, pendingSend makes previewCallback send the next one, so each frame goes
     * out at most once.
     */
    private void sendPendingImage() {
        if (state != 4) {
            if (pendingMessage != null) {
                connection.sendMessage(pendingMessage);
                pendingMessage = null;
                pendingSend = false;
            } else {
                pendingSend = true;
            }
        }
    }

    private void sendMessage(String s) {
        AppLog.log("Camera.sendMessage: " + s);
        connection.sendMessage(s);
    }

    /**
     * Sends the se message with twelve fields joined by semicolons: photo size list, photo size,
     * video type list, video type, API level, detector type, motion and noise sensitivity, saved
     * flash value, flash presence as 0 or 1, the pump flag and the camera type code. The lists are
     * read from prefs as choosePhotoSize and chooseVideoType stored them, so configureCamera must
     * have run for this id.
     */
    private void sendCameraInfo(String id) {
        String photoSize, photoList, videoList, videoType;
        int detectorType, motionSens, noiseSens, hasFlash, flashVal, cameraTypeCode;
        char pumpFlag;
        photoList = prefs.getString("photoSizeList" + id);
        photoSize = prefs.getString("photoSize" + id);
        videoList = prefs.getString("videoTypeList" + id);
        videoType = prefs.getString("videoType" + id);
        detectorType = prefs.getInt("detectorType", 1);
        motionSens = prefs.getInt("motionSens", 1);
        noiseSens = prefs.getInt("noiseSens", 1);
        hasFlash = flashMode == null ? 0 : 1;
        flashVal = prefs.getInt("flashMode2", -1);
        pumpFlag = pumpEnabled ? '1' : '0';
        cameraTypeCode = computeCameraTypeCode(id);
        sendMessage(MessageCode.se +
                photoList + ";" + photoSize + ";" + videoList + ";" + videoType + ";" +
                Build.VERSION.SDK_INT + ";" + detectorType + ";" + motionSens + ";" + noiseSens + ";" +
                flashVal + ";" + hasFlash + ";" + pumpFlag + ";" + cameraTypeCode);
    }

    /**
     * Stores each sensitivity one lower than received, so 3 and 2 become 2 and 1. It then
     * reapplies the saved detector so the audio thread and motion detection get the new values.
     */
    private void setMotionAndNoise(int motionSens, int noiseSens) {
        prefs.putInt("motionSens", motionSens - 1);
        prefs.putInt("noiseSens", noiseSens - 1);
        setDetector(prefs.getInt("detectorType", 1));
    }

    private void setDetector(int detectorType){
        applyDetector(detectorType, true);
    }

    /**
     * Accepts detector types 1 to 4 and ignores anything else. Types 3 and 4 run the audio level
     * thread, and 2 and 4 run motion detection on the preview renderer, so type 1 runs neither.
     * Levels go out as two-byte messages starting with 21, and motion values, through
     * sendZoomLevel, as messages starting with 22.
     */
    private void applyDetector(int detectorType, boolean tryMore) {
        if (detectorType < 1 || detectorType > 4) {
            return;
        }
        prefs.putInt("detectorType", detectorType);
        // An existing audio thread only gets the new sensitivity and is not restarted.
        if (detectorType == 3 || detectorType == 4) {
            if (audioLevelThread == null) {
                // Returning here also skips the motion part below. The PREPARED broadcast calls
                // setDetector again for types 3 and 4 when no audio thread runs.
                if (Build.VERSION.SDK_INT >= 30 && !liveViewReady) {
                    startFlashActivity(true);
                    return;
                } else {
                    audioLevelThread = new AudioLevelThread(prefs.getInt("noiseSens", 1),
                            new AudioLevelThread.LevelListener() {
                                @Override
                                public void onLevel(byte newLevel) {
                                    connection.sendMessage(new byte[]{21, newLevel});
                                }

                                @Override
                                public void onError() {
                                    audioLevelThread = null;
                                    if (retryWithDelay(tryMore)) {
                                        applyDetector(detectorType, false);
                                    }
                                }

                                @Override
                                public void onStarted() {
                                    stopLiveView(true);
                                }
                            });
                }
            } else {
                audioLevelThread.setSensitivity(prefs.getInt("noiseSens", 1));

            }
        } else {
            stopAudioLevelThread();
        }

        // The motion callback's float parameter shadows the zoomLevel field; it is the value
        // passed on by the renderer.
        if (detectorType == 2 || detectorType == 4) {
            previewRenderer.startMotionDetection(prefs.getInt("motionSens", 1), zoomLevel -> sendZoomLevel(zoomLevel));
        } else {
            previewRenderer.clearMotionListener();
        }
    }

    private void stopAudioLevelThread() {
        if (audioLevelThread != null) {
            audioLevelThread.stopRecording();
            audioLevelThread = null;
        }
    }

    /**
     * Packs a float into one byte as value * 126 + 1, so 0 to 1 maps to 1 to 127. Example: 0.5
     * gives 64.
     */
    private void sendZoomLevel(float zoomLevel) {
        connection.sendMessage(new byte[]{22, (byte) (zoomLevel * 126 + 1)});
    }

    /**
     * With a camera flash, the index goes through FlashMode.setValue, which ignores unsupported
     * values, and the preview is rebuilt. Without one, the value is only saved: 4 starts the
     * visible FlashActivity, and any other value stops it whether or not it is hidden.
     */
    private void setFlashModeValue(int flashValue){
        if (flashMode != null) {
            flashMode.setValue(flashValue);
            updatePreview();
        } else {
            prefs.putInt("flashMode2", flashValue);
            if (flashValue == 4) {
                startFlashActivity(false);
            } else {
                stopLiveView(false);
            }
        }
    }

    /**
     * Changes the saved FlashActivity brightness and broadcasts it. Command 3 raises it by 0.1 up
     * to 1, command 2 lowers it by 0.1 down to 0.1, and command 1 sets -1. A saved -1 is first
     * replaced by 0.5 without applying the command. Example: 0.95 raised gives 1.0, and 0.15
     * lowered gives 0.1.
     */
    private void adjustBrightness(byte newBrightness) {
        double brightness = prefs.getFloat("brightFlashActivity");
        if (brightness == -1) {
            brightness = 0.5;
        } else if (newBrightness == 3) {
            brightness += 0.1f;
            if (brightness > 1) {
                brightness = 1;
            }
        } else if (newBrightness == 2) {
            brightness -= 0.1f;
            if (brightness < 0.1f) {
                brightness = 0.1f;
            }
        } else if (newBrightness == 1) {
            brightness = -1;
        }
        prefs.putFloat("brightFlashActivity", (float) brightness);
        Intent intent = new Intent(FlashActivity.brightnessAction);
        intent.putExtra("brightness", (float) brightness);
        context.sendBroadcast(intent);
    }


    /**
     * Picks a frame size with exactly the photo's height-to-width ratio and within the max bounds.
     * It returns the smallest one that covers the target, else the largest one below it, else the
     * smallest of all choices whatever its ratio. Example: ratio 0.75, target 360x360, max
     * 1080x1080, choices 1280x960, 640x480, 480x360 and 320x240 give 480x360.
     */
    private static Size chooseBestPreviewSize(
            Size[] choices,
            int textureViewWidth,
            int textureViewHeight,
            int maxWidth,
            int maxHeight,
            Size aspectRatio) {

        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        // The ratio test compares floats for equality, so a size only a pixel off the photo's
        // ratio is not accepted.
        float aspectRatioVal = (float) aspectRatio.getHeight() / aspectRatio.getWidth();

        for (Size option : choices) {
            if (
                    (option.getWidth() <= maxWidth) && (option.getHeight() <= maxHeight) &&
                            (option.getHeight() == option.getWidth() * aspectRatioVal)
            ) {
                if (option.getWidth() >= textureViewWidth && option.getHeight() >= textureViewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeComparator());
        } else {
            return Collections.min(Arrays.asList(choices), new SizeComparator());
        }
    }

    /**
     * Accepted only from state 0. State 12 is set before the session checks, so that when the
     * session is not yet configured, onConfigured can finish the request.
     */
    private void takePhoto() {
        AppLog.log("Camera2.takePhoto()");
        if (state != 0) {
            return;
        }
        setState(12); // take photo pending

        if (cameraDevice == null || captureSession == null || captureRequestBuilder == null) {
            return;
        }


        // A camera with AUTO focus locks focus first. Continuous focus, or no focus control, goes
        // straight to precapture.
        if (afMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
            lockFocus();
        } else {
            runPrecapture();
        }
        if (executor != null) {
            // The 3-second fallback captures anyway if the capture callback never sees a ready
            // result.
            captureTimer = executor.schedule(() -> postStillCapture(), 3000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops any recording first so the file is finished while the device still exists. It then
     * sets state 8, so the capture callback no longer moves a photo forward, and releases the
     * session, device and renderer. Errors from objects already closed are ignored, and the fields
     * are cleared either way.
     */
    private void closeCamera() {
        AppLog.log("Camera2.closeCamera(" + (cameraDevice == null ? "null)" : "...)"));
        stopRecord();
        setState(8);
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            } catch (CameraAccessException | IllegalStateException e) {
            } finally {
                captureSession.close();
                captureSession = null;
            }
        }
        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (IllegalStateException x) {
            } finally {
                cameraDevice = null;
            }
        }
        if (previewRenderer != null) {
            previewRenderer.release();
            previewRenderer = null;
        }
    }

    private void takeVideo(MediaTypes.MediaType mediaType) {
        takeRecord(mediaType, true);
    }

    /**
     * Broadcasts the FlashActivity stop action; the onlyIfHidden flag goes with it so the activity
     * can keep a visible flash screen.
     */
    private void stopLiveView(boolean onlyIfHidden) {
        AppLog.log("Camera2.stopLiveView(" + onlyIfHidden + ")");
        Intent intent = new Intent(FlashActivity.stopAction);
        intent.putExtra("onlyIfHidden", onlyIfHidden);
        context.sendBroadcast(intent);
    }

    /**
     * Starts an audio or video recording from state 0, or from 14 when resumed after the live view
     * became ready. On API 30 and later without the live view, state 14 and recordType are kept
     * and the hidden FlashActivity starts; the PREPARED broadcast then calls takeVideo again.
     */
    private void takeRecord(MediaTypes.MediaType mediaType, boolean tryMore) {
        AppLog.log("Camera2.takeRecord()");
        if (cameraDevice == null || ((state != 0) && (state != 14))) { // not opened or not ready
            return;
        }
        if (mediaType != MediaTypes.MediaType.audio && mediaType != MediaTypes.MediaType.video) {
            return;
        }
        recordType = mediaType;
        if (Build.VERSION.SDK_INT >= 30 && !liveViewReady) {
            setState(14); // Taking record;
            startFlashActivity(true);
            return;
        }
        try {
            prepareRecorder(mediaType);
        } catch (IOException | NumberFormatException e) {
            AppLog.exception(e.getLocalizedMessage(), e);
            setState(-1); // error
            showToast(R.string.recorder_not_accessible);
            return;
        } catch (RuntimeException e) {
            if (retryWithDelay(tryMore)) {
                takeRecord(mediaType, false);
                return;
            }
            setState(-1); // error
            showToast(R.string.recorder_not_accessible);
            return;
        }
        // The recorder is prepared but not started. The new session adds its surface, and
        // updatePreview starts it when that session is configured.
        setState(6); // Starting record;
        recreateSession();
    }

    /**
     * Finishes a recording in state 5 or 7. State 4 then holds preview frames back until the peer
     * resumes with text command 5 or deletes the file with text command 6, each of which recreates
     * the session.
     */
    private void stopRecord() {
        AppLog.log("Camera2.stopRecord()");
        if (mediaRecorder != null) {
            if (state == 5 // recording
                    || state == 7) { // paused
                setState(4); // waiting
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    // When stop throws, the output is deleted, and the path below finds no file to
                    // scan.
                    deleteFile();
                }
                FileStorage storage = new FileStorage(context);
                if (outputUri != null) {
                    outputFile = storage.getFileFromUri(outputUri, false);
                }
                if (outputFile != null) {
                    scanFile(outputFile.getAbsolutePath());
                }
                sendMessage(MessageCode.tr.toString());
            }
            // The recorder is released in every state, so this also cleans up a recorder that was
            // prepared but never started.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // A released surface reports isValid false, so createSession and updatePreview leave it
        // out of later sessions and requests.
        if (recorderSurface != null) {
            recorderSurface.release();
        }
    }

    /**
     * Builds and prepares a MediaRecorder, releasing any one left from a failed attempt.
     */
    private void prepareRecorder(MediaTypes.MediaType mediaType) throws IOException {
        // A recorder left by a failed attempt is released before the retry replaces it.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setOnErrorListener((mr, what, extra) -> AppLog.log("Camera2.mMediaRecorder.setOnErrorListener.onError(" + what + ", " + extra + ")"));
        String videoTypeToUse = prefs.getString("videoType" + cameraDevice.getId());
        // The camera id is parsed as the CamcorderProfile camera index, so a non-numeric id throws
        // NumberFormatException here.
        int videoProfile = Integer.parseInt(cameraDevice.getId());
        CamcorderProfile profile = CamcorderProfile.get(videoProfile, CamcorderProfile.QUALITY_HIGH);
        if (mediaType == MediaTypes.MediaType.video) {
            // Tries qualities 8 down to 4 and takes the first one the camera supports whose
            // MediaTypes name equals the saved video type; if none matches, QUALITY_HIGH stays.
            for (int i = 8; i >= 4; i--) {
                if (CamcorderProfile.hasProfile(videoProfile, i)) {
                    if (videoTypeToUse.equals(MediaTypes.getVideoType(i))) {
                        logger.setCustomKey("Cam2 video", videoTypeToUse);
                        profile = CamcorderProfile.get(videoProfile, i);
                        break;
                    }
                }

            }
            // The sources are set before setProfile, which sets the output format and encoders
            // that MediaRecorder needs after the sources. The video comes from the camera session
            // through a surface and is tagged with the accelerometer rotation.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOrientationHint(orientationSensor.computeRotation(lensFacing));
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setProfile(profile);

        } else {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setOutputFormat(profile.fileFormat);
            mediaRecorder.setAudioEncoder(profile.audioCodec);
            mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
            mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
            mediaRecorder.setAudioChannels(profile.audioChannels);
        }

        FileStorage fileStorage = new FileStorage(context);
        outputUri = fileStorage.createMediaUri(mediaType, profile.fileFormat);
        // Without a picked folder the URI is empty and the recording goes to a plain file.
        // Otherwise video and audio use the URI through a read/write descriptor, which the
        // recorder holds its own copy of once prepared.
        ParcelFileDescriptor pfd = null;
        if (outputUri.toString().isEmpty()) {
            outputUri = null;
            outputFile = fileStorage.createMediaFile(mediaType, profile.fileFormat);
            if (outputFile != null) {
                mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            }
        } else {
            pfd = context.getContentResolver().openFileDescriptor(outputUri, "rw");
            Objects.requireNonNull(pfd);
            mediaRecorder.setOutputFile(pfd.getFileDescriptor());
        }
        mediaRecorder.prepare();
        if (pfd != null) {
            pfd.close();
        }
        if (mediaType == MediaTypes.MediaType.video) {
            // The input surface exists only after prepare. createSession adds it while state is 5,
            // 6 or 7.
            recorderSurface = mediaRecorder.getSurface();
        }
    }

    /**
     * Replaces &appname; with the app name, sends the text to the peer with the er prefix, and
     * shows it as a toast on a new thread that prepares its own Looper, which the Toast needs.
     */
    private void showToast(int messageId) {
        final String message = context.getString(messageId).replace("&appname;", context.getString(R.string.app_name));
        sendMessage(MessageCode.er + message);
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(context, Html.fromHtml(message), Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Base for settings that cycle through option indexes. currentValue is an index into
     * optionNames, and toCameraValue maps it to a camera2 constant. An index is allowed only when
     * that constant is in supportedValues, and each accepted index is saved under prefKey.
     */
    private abstract class ModeControl implements Stepper {
        private String prefKey;
        private String[] optionNames;
        ArrayList<Integer> supportedValues;
        int currentValue;

        ModeControl(String prefKey, int[] supportedValues, int defaultValue, String[] optionNames) {
            this.supportedValues = new ArrayList<Integer>(Arrays.asList(ArrayUtils.toWrapperArray(supportedValues)));
            int value;
            // A stored value of another type makes getInt throw ClassCastException, and the
            // default index is used.
            try{
                value = prefs.getInt(prefKey, defaultValue);
            }catch (ClassCastException e){
                value = defaultValue;
            }
            this.currentValue = value;
            // A saved index whose camera value the current camera does not support falls back to
            // the default; the default itself is not checked.
            if (!this.supportedValues.contains(toCameraValue(currentValue))) {
                this.currentValue = defaultValue;
            }
            this.prefKey = prefKey;
            this.optionNames = optionNames;
        }

        abstract int toCameraValue(int index);

        @Override
        public void step(int direction) {
            int newIndex = currentValue;
            do {
                newIndex += direction;
                if (newIndex == currentValue) {
                    return;
                } else if (newIndex < 0) {
                    newIndex = optionNames.length - 1;
                } else if (newIndex >= optionNames.length) {
                    newIndex = 0;
                }
            } while (!supportedValues.contains(toCameraValue(newIndex)));
            currentValue = newIndex;
            prefs.putInt(prefKey, currentValue);
        }

        public int getValue() {
            return this.currentValue;
        }

        /**
         * Unsupported values are ignored without saving, so the stored index always maps to a
         * supported mode for this camera.
         */
        public void setValue(int value) {
            if (!this.supportedValues.contains(toCameraValue(value))) {
                return;
            }
            this.currentValue = value;
            prefs.putInt(prefKey, currentValue);
        }
    }

    public interface Stepper {
        void step(int direction);
    }

    /**
     * Index 0 is auto flash, 1 always flash, 3 red-eye auto flash, and 5 external flash on API 28
     * and later (otherwise -1, never supported); every other index is plain AE on. supportedValues
     * are the camera's AE modes.
     */
    public class FlashMode extends ModeControl {
        FlashMode(int[] supportedValues) {
            super("flashMode2", supportedValues, 0, context.getResources().getStringArray(R.array.flashModeNames));
        }

        @Override
        int toCameraValue(int index) {
            switch (index) {
                case 0:
                    return CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
                case 1:
                    return CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                case 3:
                    return CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE;
                case 5:
                    if (Build.VERSION.SDK_INT >= 28) {
                        return CaptureRequest.CONTROL_AE_MODE_ON_EXTERNAL_FLASH;
                    }
                    return -1;
                default:
                    return CaptureRequest.CONTROL_AE_MODE_ON;
            }
        }

        public int getAeModeValue() {
            return toCameraValue(super.getValue());
        }

        /**
         * Index 4 also turns on the torch; this is the flash value 4 that openCamera and
         * applyRequestParams test when the camera has no flash.
         */
        public int getFlashModeValue() {
            return super.getValue() == 4 ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
        }
    }

    /**
     * Indexes 1 to 4 map to action, night, HDR and face priority; index 0 and any other index map
     * to DISABLED, whose value 0 configureCamera adds to the supported list.
     */
    public class SceneMode extends ModeControl {
        SceneMode(int[] supportedValues) {
            super("sceneMode2", supportedValues, 0, context.getResources().getStringArray(R.array.sceneModeNames));
        }

        @Override
        protected int toCameraValue(int index) {
            switch (index) {
                case 1:
                    return CaptureRequest.CONTROL_SCENE_MODE_ACTION;
                case 2:
                    return CaptureRequest.CONTROL_SCENE_MODE_NIGHT;
                case 3:
                    return CaptureRequest.CONTROL_SCENE_MODE_HDR;
                case 4:
                    return CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY;
                default:
                    return CaptureRequest.CONTROL_SCENE_MODE_DISABLED;
            }
        }

        /**
         * Index 0 keeps the control mode AUTO, so no scene mode takes effect; any other index
         * switches to USE_SCENE_MODE.
         */
        public int getControlMode() {
            return super.getValue() == 0 ? CaptureRequest.CONTROL_MODE_AUTO : CaptureRequest.CONTROL_MODE_USE_SCENE_MODE;
        }

        public int getSceneModeValue() {
            return toCameraValue(super.getValue());
        }
    }

    /**
     * Indexes 1 to 8 are used directly as effect constants, which in camera2 run from MONO at 1 to
     * AQUA at 8; any other index gives OFF.
     */
    public class ColorEffectMode extends ModeControl {
        ColorEffectMode(int[] supportedValues) {
            super("colorEffect2", supportedValues, 0, context.getResources().getStringArray(R.array.colorFilterModeNames));
        }

        @Override
        int toCameraValue(int index) {
            if (index >= 1 && index <= 8) {
                return index;
            }
            return CaptureRequest.CONTROL_EFFECT_MODE_OFF;
        }

        public int getCameraValue() {
            return toCameraValue(super.getValue());
        }
    }

    /**
     * Indexes 1 to 7 map to the fixed white-balance presets, and 0 or any other index maps to
     * AUTO.
     */
    public class WhiteBalanceMode extends ModeControl {
        WhiteBalanceMode(int[] supportedValues) {
            super("whiteBalance2", supportedValues, 0, context.getResources().getStringArray(R.array.whiteBalanceModeNames));
        }

        @Override
        int toCameraValue(int index) {
            switch (index) {
                case 1:
                    return CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT;
                case 2:
                    return CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT;
                case 3:
                    return CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT;
                case 4:
                    return CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT;
                case 5:
                    return CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
                case 6:
                    return CaptureRequest.CONTROL_AWB_MODE_TWILIGHT;
                case 7:
                    return CaptureRequest.CONTROL_AWB_MODE_SHADE;
                default:
                    return CaptureRequest.CONTROL_AWB_MODE_AUTO;
            }
        }

        public int getCameraValue() {
            return toCameraValue(super.getValue());
        }
    }

    private void setState(int newState) {
        AppLog.log("Camera2.setState: " + state + " -> " + newState);
        state = newState;
    }

    /**
     * Exposure compensation in device steps, moved two steps at a time and clamped to the camera's
     * range on load and on each step.
     */
    public class ExposureControl implements Stepper {
        private int value;
        private Range<Integer> range;

        ExposureControl(Range<Integer> range, float stepSize) {
            value = prefs.getInt("exposure2", 0);
            // Integer division rounds toward zero, so a saved 3 becomes 2 and -3 becomes -2 before
            // clamping.
            value = (value / 2) * 2;
            this.range = range;
            value = range.clamp(value);
        }

        @Override
        public void step(int direction) {
            value += direction * 2;
            value = range.clamp(value);
            prefs.putInt("exposure2", value);
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Saved so that configureCamera restores the choice for the next camera; previewCallback reads
     * the field on every frame.
     */
    private void setFullScreen(boolean on){
        fullScreen = on;
        prefs.putBool("fullScreen", on);
    }

    /**
     * Moves the crop centre one step per unit that x or y is away from 2, with the direction set
     * by the current rotation, then keeps the crop inside the active array, sending lm when it
     * clamps.
     */
    private void moveZoomPoint(int x, int y) {
        // Step is a tenth of the shorter side of the array, divided by zoom. Example: a 4000x3000
        // array at zoom 2 gives 150 pixels.
        float step = Math.min(activeArea.width(), activeArea.height()) / 10f / zoomLevel;
        int rotation = orientationSensor.computeRotation(lensFacing);
        if (rotation == 0 || rotation == 180) {
            // (rotation - 90) / 90 is integer division, giving -1 at 0 degrees and 1 at 180.
            // Example: rotation 0 and x = 3 add 150 to zoomPoint.x. The compound assignment
            // truncates to int.
            zoomPoint.x -= (x - 2) * ((rotation - 90) / 90 * step);
            zoomPoint.y += (y - 2) * ((rotation - 90) / 90 * step);
        } else {
            zoomPoint.x += (y - 2) * ((rotation - 180) / 90 * step);
            zoomPoint.y += (x - 2) * ((rotation - 180) / 90 * step);
        }
        // Limits follow the crop half-size from applyRequestParams. Example: 4000x3000 at zoom 2
        // keeps x between 1000 and 3000 and y between 750 and 2250.
        if (activeArea != null) {
            int cropHalfWidth = (int) (activeArea.centerX() / zoomLevel);
            if (zoomPoint.x > activeArea.width() - cropHalfWidth) {
                zoomPoint.x = activeArea.width() - cropHalfWidth;
                sendMessage(MessageCode.lm.toString());
            } else if (zoomPoint.x < cropHalfWidth) {
                zoomPoint.x = cropHalfWidth;
                sendMessage(MessageCode.lm.toString());
            }
            int cropHalfHeight = (int) (activeArea.centerY() / zoomLevel);
            if (zoomPoint.y > activeArea.height() - cropHalfHeight) {
                zoomPoint.y = activeArea.height() - cropHalfHeight;
                sendMessage(MessageCode.lm.toString());
            } else if (zoomPoint.y < cropHalfHeight) {
                zoomPoint.y = cropHalfHeight;
                sendMessage(MessageCode.lm.toString());
            }
        }
        updatePreview();
    }

    /**
     * Copies every user setting into a request, so that preview, record, focus and precapture
     * requests share them. Missing controls get neutral values; a missing effect control leaves
     * the template's value.
     */
    private void applyRequestParams(CaptureRequest.Builder requestBuilder) {
        AppLog.log("Camera2.setRequestBuilderParams()");
        if (flashMode != null) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, flashMode.getAeModeValue());
            requestBuilder.set(CaptureRequest.FLASH_MODE, flashMode.getFlashModeValue());
            stopLiveView(false);
        } else {
            // Without a camera flash, auto-flash AE is requested and a saved flash value 4 starts
            // the visible FlashActivity as a screen light.
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
            if (prefs.getInt("flashMode2", -1) == 4) {
                startFlashActivity(false);
            }
        }
        if (activeArea != null) {
            // The crop is the active array divided by zoom, centred on zoomPoint. Example:
            // 4000x3000 at zoom 2 around (2000, 1500) gives (1000, 750) to (3000, 2250).
            int cropHalfWidth = (int) (activeArea.centerX() / zoomLevel);
            int cropHalfHeight = (int) (activeArea.centerY() / zoomLevel);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(zoomPoint.x - cropHalfWidth,
                    zoomPoint.y - cropHalfHeight,
                    zoomPoint.x + cropHalfWidth,
                    zoomPoint.y + cropHalfHeight));
        }
        if (exposureControl != null) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureControl.getValue());
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);
        }
        if (sceneMode != null) {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, sceneMode.getControlMode());
            requestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode.getSceneModeValue());
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        }

        if (effectMode != null) {
            requestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode.getCameraValue());
        }
        if (whiteBalanceMode != null) {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, whiteBalanceMode.getCameraValue());
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }


    /**
     * Clamps to 1..maxZoom, sending lm when it clamps, and rebuilds the preview.
     */
    private void setZoom(float f) {
        // The check uses the requested value before clamping, so each request past a limit clamps
        // again and sends lm again.
        if (zoomLevel == f) {
            return;
        }
        if (f > maxZoom) {
            f = maxZoom;
            sendMessage(MessageCode.lm.toString());
        } else if (f < 1) {
            f = 1;
            sendMessage(MessageCode.lm.toString());
        }
        zoomLevel = f;
        updatePreview();
    }


    /**
     * Reads one camera's characteristics into the fields that requests and the preview use, with
     * one control object per listed setting and null when none are listed. It resets zoom to 1 at
     * the centre and the control mode to zoom, and builds the photo and video option lists, the
     * JPEG reader and a new frame processor. It must run before openCamera, since createSession
     * needs the reader and the renderer.
     */
    private void configureCamera(String id, CameraCharacteristics characteristics, StreamConfigurationMap map) {
        this.cameraId = id;
        Integer facingObj = characteristics.get(CameraCharacteristics.LENS_FACING);
        lensFacing = facingObj == null ?
                CameraCharacteristics.LENS_FACING_BACK
                : facingObj;
        afMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        int[] afAvailableModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // Continuous-picture focus is preferred, then AUTO. With neither, afMode stays OFF and
        // takePhoto goes straight to precapture.
        if (afAvailableModes != null && Arrays.binarySearch(afAvailableModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) >= 0) {
            afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        } else if (afAvailableModes != null && Arrays.binarySearch(afAvailableModes, CaptureRequest.CONTROL_AF_MODE_AUTO) >= 0) {
            afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
        }
        Boolean flashAvailObj = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        boolean flashAvailable = flashAvailObj != null && flashAvailObj;
        if (flashAvailable) {
            int[] flashModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            flashMode = flashModes == null ? null : new FlashMode(flashModes);
        } else {
            flashMode = null;
        }
        sceneMode = null;
        int[] sceneModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
        if (sceneModes != null) {
            // The camera's scene list is shifted one place and 0 is put in front, so SceneMode
            // index 0, which maps to DISABLED, is always supported.
            int i = sceneModes.length;
            int[] supportedModes = new int[i + 1];
            System.arraycopy(sceneModes, 0, supportedModes, 1, i);
            supportedModes[0] = 0;
            sceneMode = new SceneMode(supportedModes);
        }
        int[] effects = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
        effectMode = effects == null ? null : new ColorEffectMode(effects);
        int[] wbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        whiteBalanceMode = wbModes == null ? null : new WhiteBalanceMode(wbModes);

        Range<Integer> expRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational expStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        // No exposure control when the range or step is missing, or when the upper bound is 0;
        // requests then send compensation 0.
        exposureControl = expRange == null || expRange.getUpper() == 0 || expStep == null ? null : new ExposureControl(expRange, expStep.floatValue());
        Integer sensorOrientationObj = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = sensorOrientationObj != null ? sensorOrientationObj : 0;
        activeArea = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // The zoom point starts at the array centre, which matches zoom 1 covering the whole
        // array.
        zoomPoint = new Point(activeArea.centerX(), activeArea.centerY());
        Float zoomObj = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // intValue truncates, so a reported maximum of 7.9 gives 7.
        maxZoom = zoomObj == null ? 1 : zoomObj.intValue();
        zoomLevel = 1;
        controlMode = ControlMode.zoom;

        // Reads the saved full-screen choice, true by default, and saves it again.
        setFullScreen(prefs.getBoolean("fullScreen", true));

        chooseVideoType(id);

        Size photoSize = choosePhotoSize(map.getOutputSizes(ImageFormat.JPEG), id, lensFacing);

        // maxImages is 1, so each Image must be closed, as the listener's try-with-resources does,
        // before the next capture can be delivered. The previous camera's reader is closed.
        if (imageReader != null) {
            imageReader.close();
        }
        imageReader = ImageReader.newInstance(photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, /*maxImages*/1);
        imageReader.setOnImageAvailableListener(imageListener, null);

        // Frames are YUV sizes with the photo's ratio, chosen to cover the preview size and to be
        // at most three times it.
        Size frameSize = chooseBestPreviewSize(map.getOutputSizes(ImageFormat.YUV_420_888), previewSize.getWidth(), previewSize.getHeight(), previewSize.getWidth() * 3, previewSize.getHeight() * 3, photoSize);
        previewRenderer = new MotionFrameProcessor(context, frameSize, previewSize.toSize(), previewCallback);
    }

    /**
     * Decodes the saved JPEG at reduced size, orients it from its EXIF tag, draws it fitted and
     * centred into previewBitmap and sends that. An empty path or undecodable data sends nothing.
     */
    private void showPicture(ByteBuffer byteBuffer, String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        byteBuffer.rewind();
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inJustDecodeBounds = false;
        // The larger of the two ratios is used. Example: 4000x3000 into 360x360 gives max(11, 8) =
        // 11; the decoder uses 8, the power of two below it, giving 500x375.
        options.inSampleSize = Math.max(options.outWidth / previewSize.getWidth(), options.outHeight / previewSize.getHeight());

        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (picture == null) {
            AppLog.error("showPicture(picture == null) " + filePath);
            return;
        }
        //scale so we can fit this bitmap in our preview
        float scale = Math.min(((float) previewSize.getWidth() / picture.getWidth()),
                ((float) previewSize.getHeight() / picture.getHeight()));

        Matrix matrix = new Matrix();

        try {
            // Any failure reading EXIF leaves the picture unrotated and unmirrored.
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    // Mirrored cases only negate the scale; postScale below keeps the y scale
                    // positive, so the mirror is horizontal.
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(180, picture.getWidth() / 2, picture.getHeight() / 2);
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90, picture.getWidth() / 2, picture.getHeight() / 2);
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270, picture.getWidth() / 2, picture.getHeight() / 2);
                    scale = -scale;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270, picture.getWidth() / 2, picture.getHeight() / 2);
                    break;
            }
        } catch (Exception e) {
        }

        // Example: a 500x375 picture in a 360x360 preview has scale min(0.72, 0.96) = 0.72, giving
        // 360x270, which is then moved down 45 pixels to centre it.
        matrix.postScale(scale, Math.abs(scale));
        matrix.postTranslate((previewSize.getWidth() - (picture.getWidth() * scale)) / 2, (previewSize.getHeight() - (picture.getHeight() * scale)) / 2);
        canvas.drawColor(0xff000000);
        canvas.drawBitmap(picture, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        // previewBitmap is the canvas backing bitmap that now holds the drawn photo; the decoded
        // picture is only its source.
        sendBitmap(previewBitmap);
    }

    /**
     * Starts FlashActivity in a new, cleared task that keeps no history, passing whether it should
     * stay hidden and the saved brightness.
     */
    private void startFlashActivity(boolean isHidden) {
        Intent intent = new Intent(context, FlashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("hidden", isHidden);
        intent.putExtra("brightness", prefs.getFloat("brightFlashActivity"));
        context.startActivity(intent);
    }

    /**
     * Stores a configured session and restarts the preview for the current state.
     */
    private class PreviewSessionStateCallback extends CameraCaptureSession.StateCallback {

        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            AppLog.log("Camera2.captureSession.onConfigured()");
            // A session whose device is no longer the current one, for example after a camera
            // switch, is dropped.
            if (cameraDevice == null || !cameraDevice.equals(cameraCaptureSession.getDevice())) {
                return;
            }
            if (restartSession) {
                restartSession = false;
                createSession();
            } else {
                captureSession = cameraCaptureSession;
                // Makes the first frame of the new session go out without a request from the peer.
                pendingSend = true;
                // State 4, where a photo or recording result was shown, ends here, and pv tells
                // the peer the preview is back.
                if (state == 4) {
                    setState(0); // Simply ready
                    sendMessage(MessageCode.pv.toString());
                }
                updatePreview();
                // Completes a photo requested while no session existed. The state is reset to 0
                // because takePhoto accepts only state 0, and the preview it starts from is
                // started first.
                if (state == 12) { // take photo pending
                    setState(0);
                    updatePreview();
                    takePhoto();
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            // Only logged: captureSession stays null, and updatePreview and takePhoto return early
            // until a later session configures.
            AppLog.log("Camera2.captureSession.onConfigureFailed()");
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            AppLog.log("Camera2.captureSession.onClosed()");
            super.onClosed(session);
        }
    }

    /**
     * Any camera access failure ends the whole connection after telling the peer.
     */
    private void handleCameraError(CameraAccessException e) {
        e.printStackTrace();
        AppLog.exception(e);
        showToast(R.string.camera_not_accessible);
        connection.close();
    }

    /**
     * Builds a session from the renderer input plus one more surface chosen by state. It returns
     * quietly until configureCamera and onOpened have supplied the renderer, reader and device.
     */
    private void createSession() {
        AppLog.log("Camera2.createSession()");
        if (cameraDevice == null || previewRenderer == null || imageReader == null) {
            return;
        }
        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(previewRenderer.getInputSurface());
        // While recording (5, 6, 7) the recorder surface takes the JPEG reader's place, so photos
        // and recording need different sessions and recreateSession switches between them.
        if (state == 5 || state == 6 || state == 7) {
            if (recorderSurface != null && recorderSurface.isValid()) {
                surfaces.add(recorderSurface);
            }
        } else {
            surfaces.add(imageReader.getSurface());
        }
        try {
            cameraDevice.createCaptureSession(surfaces, new PreviewSessionStateCallback(), null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (IllegalStateException e){
            connection.close();
        }
    }

    /**
     * Rebuilds and restarts the repeating request for the current state. Any state other than 0,
     * 5, 6 or 7, such as 4, 9 or 12, leaves repeating stopped.
     */
    private void updatePreview() {
        AppLog.log("Camera2.updatePreview()");
        if (captureSession == null || cameraDevice == null) {
            return;
        }
        try {
            // Stopped first so the old repeating request does not run alongside the new one.
            captureSession.stopRepeating();

            // A one-shot capture with both triggers set to CANCEL clears any focus lock or
            // precapture left by an earlier photo. The repeating request then uses IDLE so the
            // cancel is not sent with every frame.
            if (state == 0) {
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                captureRequestBuilder.addTarget(previewRenderer.getInputSurface());
                applyRequestParams(captureRequestBuilder);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
                captureSession.capture(captureRequestBuilder.build(), null, null);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
            }


            // The record template targets both the recorder and the renderer, so frames keep
            // reaching the peer during recording; these results are not needed, so no callback is
            // set.
            if (state == 6 || state == 5 || state == 7) {
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                if (recorderSurface != null && recorderSurface.isValid()) {
                    captureRequestBuilder.addTarget(recorderSurface);
                }
                captureRequestBuilder.addTarget(previewRenderer.getInputSurface());
                applyRequestParams(captureRequestBuilder);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, null);
                // State 6 means takeRecord prepared the recorder; it starts only now that the
                // recorder surface gets frames from the session.
                if (state == 6) {
                    try {
                        AppLog.log("Camera2.mMediaRecorder.start()");
                        mediaRecorder.start();
                        sendMessage(MessageCode.ti.toString());
                        setState(5); // started
                    } catch (IllegalStateException e) {
                        showToast(R.string.recorder_not_accessible);
                        connection.close();
                    }
                }
            }
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (IllegalStateException e){
            AppLog.error("updatePreview() IllegalStateException - " + e.getMessage());
            connection.close();
        }
    }

    /**
     * Deletes the last output through the document provider when it has a URI, or directly when it
     * is a file, and rescans the path so the media index drops it. It then clears both fields and
     * recreates the session, which also ends state 4 through onConfigured.
     */
    private void deleteFile() {
        AppLog.log("Camera2.deleteFile()");
        if (outputUri == null) {
            if (outputFile == null)
                return;
            String path = outputFile.getAbsolutePath();
            if (outputFile.delete()) {
                scanFile(path);
            }
        } else {
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), outputUri);
            } catch (IllegalArgumentException | FileNotFoundException e) {
                AppLog.exception(e);
                e.printStackTrace();
            }
        }
        outputUri = null;
        outputFile = null;
        recreateSession();
    }

    /**
     * Saves a per-camera option under the key plus the current camera id, then reopens the camera
     * at the saved index so configureCamera applies the option. Empty values and a closed camera
     * are ignored.
     */
    private void savePreferenceAndReopen(String id, String value) {
        if (cameraDevice == null || value == null || value.length() <= 0) {
            return;
        }
        prefs.putString(id + cameraDevice.getId(), value);
        openCameraById(prefs.getInt("cameraFacingInt", 0));
    }

    /**
     * Builds the photo size choices from sizes of at least 900000 pixels, each labelled with its
     * ratio group, megapixels to one decimal and dimensions. The size whose label matches the
     * saved one is returned, else the first output size.
     */
    private Size choosePhotoSize(Size[] outputSizes, String cameraId, int lensFacing) {
        Size photoSize;
        if (outputSizes != null) {
            photoSize = outputSizes[0];
            float ratio;
            String savedPhotoSize = prefs.getString("photoSize" + cameraId);
            List<String> photoSizeList = new ArrayList<>();
            List<String> fourByThreeSizes = new ArrayList<>();
            List<String> sixteenByNineSizes = new ArrayList<>();
            List<String> squareSizes = new ArrayList<>();
            for (Size size : outputSizes) {
                // Widths more than 1.55 times the height count as 16:9, other non-square sizes as
                // 4:3, and equal sides as 1:1.
                if (size.getWidth() * size.getHeight() >= (900000)) {
                    String photoSizeStr;
                    if (size.getWidth() == size.getHeight()) {
                        photoSizeStr = "1:1 ";
                    } else {
                        ratio = (float) size.getWidth() / size.getHeight();
                        if (ratio > 1.55) {
                            photoSizeStr = "16:9 ";
                        } else {
                            photoSizeStr = "4:3 ";
                        }
                    }
                    // Area in units of 100000 pixels, rounded, then divided by 10. Example:
                    // 4000x3000 gives 120 and the label "4:3 (12.0 M) 4000x3000".
                    float mpx = (float) size.getWidth() * size.getHeight() / 100000;
                    photoSizeStr = photoSizeStr + "(" +
                            ((int) (mpx + 0.5)) / 10f + " M) " +
                            size.getWidth() + "x" + size.getHeight();
                    if (savedPhotoSize.equals(photoSizeStr)) {
                        photoSize = size;
                    }
                    if (size.getWidth() == size.getHeight()) {
                        squareSizes.add(photoSizeStr);
                    } else {
                        ratio = (float) size.getWidth() / size.getHeight();
                        if (ratio > 1.55) {
                            sixteenByNineSizes.add(photoSizeStr);
                        } else {
                            fourByThreeSizes.add(photoSizeStr);
                        }
                    }
                }
            }

            // Each group contributes its first size, plus a middle one when lensFacing is 1.
            // Example: five 4:3 sizes add indexes 0 and 3.
            if (fourByThreeSizes.size() > 0) {
                photoSizeList.add(fourByThreeSizes.get(0));
                if (lensFacing == 1 && fourByThreeSizes.size() > 1) {
                    photoSizeList.add(fourByThreeSizes.get(Math.min(fourByThreeSizes.size() / 2 + 1, fourByThreeSizes.size() - 1)));
                }
            }

            if (sixteenByNineSizes.size() > 0) {
                photoSizeList.add(sixteenByNineSizes.get(0));
                if (lensFacing == 1 && sixteenByNineSizes.size() > 1) {
                    photoSizeList.add(sixteenByNineSizes.get(sixteenByNineSizes.size() / 2));
                }
            }

            if (squareSizes.size() > 0) {
                photoSizeList.add(squareSizes.get(0));
                if (lensFacing == 1 && squareSizes.size() > 1) {
                    photoSizeList.add(squareSizes.get(squareSizes.size() / 2));
                }
            }

            // With no saved choice, the first list entry becomes the saved default.
            if (savedPhotoSize.isEmpty()) {
                prefs.putString("photoSize" + cameraId, photoSizeList.get(0));
            }

            prefs.putStringList("photoSizeList" + cameraId, photoSizeList);
        } else {
            // Without JPEG sizes, 320x240 is returned and no lists are saved.
            photoSize = new Size(320, 240);
        }
        return photoSize;
    }

    /**
     * Fills the per-camera video type list and default once. The camera id must be numeric, as in
     * prepareRecorder.
     */
    private void chooseVideoType(String cameraId) {
        String key = "videoTypeList" + cameraId;
        String videoTypeList = prefs.getString(key);
        key = "videoType" + cameraId;
        String curVideoQuality = prefs.getString(key);
        List<String> videoTypes = new ArrayList<>();
        int videoProfile = Integer.valueOf(cameraId);

        // Both the list and the choice are saved, so nothing changes.
        if (!videoTypeList.isEmpty() && !curVideoQuality.isEmpty()) {
            return;
        }

        String defaultVideoQuality = "";
        if (curVideoQuality.isEmpty()) {
            for (int i = 8; i >= 4; i--) {
                if (CamcorderProfile.hasProfile(videoProfile, i)) {
                    String quality = MediaTypes.getVideoType(i);
                    if (!quality.equals("NON")) {
                        defaultVideoQuality = quality;
                        break;
                    }
                }
            }
        }

        // Lists the supported qualities 8 down to 4 that MediaTypes names with something other
        // than NON, highest first. The default becomes the lowest listed one below 8, or with no
        // choice saved and only 8 listed, the one the loop above found.
        for (int i = 8; i >= 4; i--) {
            if (CamcorderProfile.hasProfile(videoProfile, i)) {
                String quality = MediaTypes.getVideoType(i);
                if (!quality.equals("NON")) {
                    videoTypes.add(quality);
                    if (i < 8) {
                        defaultVideoQuality = quality;
                    }
                }
            }
        }

        prefs.putString(key, defaultVideoQuality);
        prefs.putStringList("videoTypeList" + cameraId, videoTypes);
    }

    /**
     * Shared retry counter: true resets it, then it increments and sleeps 100 ms times the count
     * on the calling thread, returning true for counts 1 to 3. Example: a first call with true
     * sleeps 100 ms and returns true; following calls with false sleep 200 and 300 ms and return
     * true, and the next sleeps 400 ms and returns false.
     */
    private boolean retryWithDelay(boolean tryMore) {
        AppLog.log("Camera2.trySeveralTimes()");
        if (tryMore) {
            retryCount = 0;
        }
        retryCount++;
        try {
            Thread.sleep(100 * retryCount);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return retryCount < 4;
    }

    /**
     * Needs camera, audio and storage permissions; a missing one only shows the toast. It then
     * sets up previewBitmap, its canvas and the mask, and opens the saved camera index.
     */
    private void initCamera() {
        pumpEnabled = prefs.isPremium() || prefs.isTrialActive();
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean permissionsGranted = true;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                break;
            }
        }
        if (!permissionsGranted) {
            showToast(R.string.permissions_not_granted);
            return;
        }

        int cameraFacingInt = prefs.getInt("cameraFacingInt", 0);

        // One specific saved product id switches to a 216x432 preview without mask. This must
        // happen before the bitmap below is created with the preview size.
        if (prefs.getString("productId").equals("SM-R360")) {
            previewSize = new PreviewSize(216, 432, false);
        }
        previewBitmap = Bitmap.createBitmap(previewSize.getWidth(), previewSize.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(previewBitmap);
        // Only the mask's alpha channel is kept for the overlay that previewCallback draws.
        maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask, null).extractAlpha();
        openCameraById(cameraFacingInt);
        logMemoryUsage();
    }

    /**
     * Opens the camera at a list index; it is ignored while an open or a deferred live-view start
     * is in progress (states 11 and 13).
     */
    private void openCameraById(int cameraFacingInt){
        if (state == 11 || state == 13) {
            return;
        }
        closeCamera();
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return;
        }
        try {
            int camerasCount = cameraManager.getCameraIdList().length;
            // An index beyond the list falls back to 0, and the corrected index is saved.
            if (cameraFacingInt >= camerasCount) {
                cameraFacingInt = 0;
            }
            prefs.putInt("cameraFacingInt", cameraFacingInt);
            String cameraId = cameraManager.getCameraIdList()[cameraFacingInt];
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (ArrayUtils.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) &&
                    !ArrayUtils.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) {

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == null || map == null) { // Camera not supported
                    return;
                }
                configureCamera(cameraId, characteristics, map);
                openCamera(cameraId);
            } else {
                // A camera that is not backward compatible, or is a logical multi-camera, is
                // replaced by index 0. If index 0 is such a camera itself, a CAMERA_DISABLED error
                // is reported and the connection closes.
                if (cameraFacingInt == 0) {
                    throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
                }
                openCameraById(0);
            }
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Cycles to the next camera id with the same facing, wrapping around the list. It accepts
     * backward-compatible cameras and, from API 28, skips logical multi-cameras other than the
     * current one. The current camera meets every test, so when nothing else qualifies the loop
     * comes back round and reopens it.
     */
    private void switchCameraType() {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int cFacing;
        if (state == 11 || state == 13 || cameraManager == null || this.cameraDevice == null) { // opening camera
            return;
        }
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(this.cameraDevice.getId());
            Integer facingObj = characteristics.get(CameraCharacteristics.LENS_FACING);
            int currentFacing = facingObj == null ? CameraMetadata.LENS_FACING_BACK : facingObj;
            List<String> cameraIdList = Arrays.asList(cameraManager.getCameraIdList());
            int currentIndex = cameraIdList.indexOf(this.cameraDevice.getId());
            do {
                // Pre-increment, then modulo, so after the last id the search wraps to index 0.
                currentIndex = ++currentIndex % cameraManager.getCameraIdList().length;
                String cameraId = cameraManager.getCameraIdList()[currentIndex];
                characteristics = cameraManager.getCameraCharacteristics(cameraId);
                facingObj = characteristics.get(CameraCharacteristics.LENS_FACING);
                cFacing = facingObj == null ? CameraMetadata.LENS_FACING_BACK : facingObj;
                int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (currentFacing == cFacing &&
                        ArrayUtils.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) &&
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                                || !ArrayUtils.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) ||
                                this.cameraDevice.getId().equals(cameraId))) {
                    openCameraById(currentIndex);
                    return;
                }
            } while (true);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Logs the heap and, when less than 20 MiB is left, tells the peer and records the event with
     * the logger.
     */
    private void logMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long heapMaxMegs = runtime.maxMemory() / (1024 * 1024);
        long heapTotalMegs = runtime.totalMemory() / (1024 * 1024);
        long heapFreeMegs = runtime.freeMemory() / (1024 * 1024);
        // The maximum heap minus the used part. Example: max 256, total 200 and free 50 give 256 -
        // 150 = 106.
        long availReal = heapMaxMegs - (heapTotalMegs - heapFreeMegs);
        AppLog.log("Memory: " + availReal + " (" + heapMaxMegs + ", " + heapTotalMegs + ", " + heapFreeMegs + ")");
        if (availReal < 20) {
            sendMessage(MessageCode.ip + context.getString(R.string.no_memory_left_on_device));
            logger.recordException(new Exception("no_memory_left_on_device"));
        }
    }

    /**
     * Searches from index 0 and opens the first backward-compatible camera whose facing differs.
     * From API 28, logical multi-cameras other than the current one are skipped. Without such a
     * camera the current one stays open.
     */
    private void switchCameraFacing() {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int cFacing;
        if (state == 11 || state == 13 || cameraManager == null || this.cameraDevice == null) { // opening camera
            return;
        }
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(this.cameraDevice.getId());
            Integer facingObj = characteristics.get(CameraCharacteristics.LENS_FACING);
            int currentFacing = facingObj == null ? CameraMetadata.LENS_FACING_BACK : facingObj;
            // Starting at -1 makes the first checked index 0.
            int currentIndex = -1;
            do {
                currentIndex = ++currentIndex % cameraManager.getCameraIdList().length;

                String cameraId = cameraManager.getCameraIdList()[currentIndex];
                characteristics = cameraManager.getCameraCharacteristics(cameraId);
                facingObj = characteristics.get(CameraCharacteristics.LENS_FACING);
                cFacing = facingObj == null ? CameraMetadata.LENS_FACING_BACK : facingObj;
                int[] caps = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                // && binds tighter than ||, so the current-id test applies only to the
                // multi-camera clause; same facing or no backward compatibility always skips.
                if (currentFacing == cFacing
                        || !ArrayUtils.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) ||
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ArrayUtils.contains(caps, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA))
                                && !this.cameraDevice.getId().equals(cameraId)
                ) {
                    continue;
                }
                openCameraById(currentIndex);
                return;
            } while (currentIndex < cameraManager.getCameraIdList().length - 1);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Reuses the current preview builder: the preview surface is swapped for the JPEG reader, and
     * JPEG orientation is taken from the accelerometer. Repeating is stopped first so no preview
     * frame is issued with the altered builder. The builder keeps the reader target afterwards;
     * updatePreview builds a fresh one when state is back to 0.
     */
    private void captureStillPicture() {
        try {
            AppLog.log("Camera2.captureStillPicture()");
            // Cancelling keeps the 3-second fallback from capturing a second time.
            if (captureTimer != null) {
                captureTimer.cancel(false);
            }
            // State 9 stops checkStillReady from starting another capture from results still
            // arriving.
            setState(9); //capture
            if (cameraDevice == null) {
                return;
            }

            captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            // Removing the preview target means the still goes only to the JPEG reader, whose
            // listener saves and shows it.
            captureRequestBuilder.removeTarget(previewRenderer.getInputSurface());
            captureRequestBuilder.addTarget(imageReader.getSurface());
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientationSensor.computeRotation(lensFacing));
            captureSession.stopRepeating();
            captureSession.capture(captureRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        }
    }

    /**
     * Creates the handler on the calling thread's looper, the single-thread executor for the photo
     * timer, and the receiver for both live-view actions.
     */
    private void initReceiver() {
        handler = new Handler();
        executor = Executors.newSingleThreadScheduledExecutor();
        screenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                // Intents are handled on the handler's thread, the same thread as the other
                // handler posts.
                handler.post(() -> handleIntent(intent));
            }

            private void handleIntent(Intent intent) {
                AppLog.log("Camera2.BroadcastReceive(" + intent.getAction() + ")");
                // Checked again because dispose may unregister the receiver after the post was
                // queued.
                if (screenReceiver == null) {
                    return;
                }
                // PREPARED resumes work that was deferred until the live view was ready: state 13
                // continues the camera open, state 14 the recording, and the audio stream and the
                // audio detector restart when wanted. The hidden screen is then closed.
                if (intent.getAction().equals(INTENT_ACTION_LIVEVIEW_PREPARED)) {
                    liveViewReady = true;
                    if (state == 13) { // 13 - initing live view
                        openCamera(cameraId);
                        stopLiveView(true);
                    } else if (state == 14) { // 14 - taking record
                        takeVideo(recordType);
                        stopLiveView(true);
                    }
                    // Also restarts audio that playSound deferred on API 30 and later.
                    if (soundOn && audioRecorder == null) {
                        setSoundPlaying(true);
                    }
                    int detectorType = prefs.getInt("detectorType");
                    if ((detectorType == 3 || detectorType == 4) && audioLevelThread == null) {
                        setDetector(detectorType);
                    }
                } else if (intent.getAction().equals(INTENT_ACTION_LIVEVIEW_CLOSED)) {
                    liveViewReady = false;
                }
            }

        };
        IntentFilter filter = new IntentFilter(INTENT_ACTION_LIVEVIEW_PREPARED);
        filter.addAction(INTENT_ACTION_LIVEVIEW_CLOSED);
        context.registerReceiver(screenReceiver, filter);
    }

    /**
     * Tears the processor down. The receiver and queued callbacks are removed before the camera
     * closes, and state 10 is set last so a camera that finishes opening afterwards is closed.
     */
    @Override
    public void dispose() {
        AppLog.log("Camera2.dispose()");
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        // Drops queued posts such as audio sends and timer captures before the camera they use is
        // closed.
        handler.removeCallbacksAndMessages(null);
        closeCamera();
        stopLiveView(false);
        if (orientationSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensorManager.unregisterListener(orientationSensor);
            }
            orientationSensor = null;
        }
        if (prefs != null) {
            prefs.dispose();
            prefs = null;
        }
        // shutdownNow also cancels a pending photo timer.
        if (executor != null) {
            executor.shutdownNow();
        }
        setSoundPlaying(false);
        stopAudioLevelThread();
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        setState(10);
        AppLog.log("Camera2.disposed()");
    }

    /**
     * Handles one raw message from the peer.
     */
    @Override
    public void processData(byte[] data) {
        // Until the camera is set up, any message only triggers initCamera and is otherwise
        // dropped.
        if (state == 10) {
            AppLog.log("Camera2.processData: init by mCameraDevice == null");
            initCamera();
            return;
        }
        if (data.length == 0) {
            return;
        }
        String message = new String(data);
        // A first byte of 23, 20, 15, 10, 25 or 26 marks a binary command with its arguments in
        // the following bytes. Anything else falls through and is read as decimal text.
        switch (data[0]) {
            case 23: // manage sensitivity
                if (data.length < 3) {
                    return;
                }
                setMotionAndNoise(data[1], data[2]);
                return;
            case 20: // detector type
                if (data.length < 2) {
                    return;
                }
                setDetector(data[1]);
                return;
            case 15: // brightness flash activity
                if (data.length < 2) {
                    return;
                }
                adjustBrightness(data[1]);
                return;
            // The whole packet is passed on; playAudio reads its rate from byte 1 and its samples
            // from byte 2 on.
            case 10: // sound data
                playAudio(data);
                return;
            case 25: // zoom point
                if (data.length < 3) {
                    return;
                }
                moveZoomPoint(data[1], data[2]);
                return;
            case 26: // set full screen
                setFullScreen(!fullScreen);
                return;
        }
        try {
            // Text such as "2" is parsed as a number. Numbers with no case are ignored, and text
            // that is not a number goes to the prefix checks in the catch.
            switch (Integer.valueOf(message)) {
                case 1: // init
                    AppLog.log("Camera2.processData: INIT");
                    initCamera();
                    break;
                case 2: // photo
                    AppLog.log("Camera2.processData: TAKE_PHOTO");
                    takePhoto();
                    break;
                case 3: // video
                    AppLog.log("Camera2.processData: TAKE_VIDEO");
                    takeVideo(MediaTypes.MediaType.video);
                    break;
                case 4: // pause video
                    AppLog.log("Camera2.processData: PAUSE_VIDEO");
                    pauseRecording();
                    break;
                case 5: // stop video
                    AppLog.log("Camera2.processData: DONE_CLICK");
                    // In state 4 after a photo or a finished recording, command 5 resumes the
                    // preview; in other states it stops a running recording.
                    if (state == 4) {
                        recreateSession();
                    } else {
                        stopRecord();
                    }
                    break;
                case 6: // delete file on device
                    AppLog.log("Camera2.processData: DELETE_FILE");
                    deleteFile();
                    break;
                case 7: // send pending image if ready
                    sendPendingImage();
                    break;
                case 10: // ZOOM IN
                    AppLog.log("Camera2.processData: IN");
                    zoomBy(1);
                    break;
                case 11: // ZOOM out
                    AppLog.log("Camera2.processData: OUT");
                    zoomBy(-1);
                    break;
                case 9: // Camera type
                    AppLog.log("Camera2.processData: CAMERA_TYPE");
                    switchCameraType();
                    break;
                case 8: // Camera facing
                    AppLog.log("Camera2.processData: CAMERA_FACING");
                    switchCameraFacing();
                    break;
                case 16: // audio
                    AppLog.log("Camera2.processData: TAKE_AUDIO");
                    takeVideo(MediaTypes.MediaType.audio);
                    break;
                case 15: // sound
                    AppLog.log("Camera2.processData: PLAY_SOUND");
                    soundOn = !soundOn;
                    setSoundPlaying(soundOn);
                    break;
                case 14: // copy to watch
                    AppLog.log("Camera2.processData: COPY_2_WATCH");
                    copyToWatch(outputFile);
                    break;
                // Text commands 202 to 204 select flash indexes 0 to 2, and 210 selects index 4.
                case 202: // set flash mode 0
                    setFlashModeValue(0);
                    break;
                case 203: // set flash mode 1
                    setFlashModeValue(1);
                    break;
                case 204: // set flash mode 2
                    setFlashModeValue(2);
                    break;
                case 210:
                    setFlashModeValue(4);
                    break;
            }
        } catch (NumberFormatException ignored) {
            if (message.indexOf("photo") == 0) {
                savePreferenceAndReopen("photoSize", message.substring(message.indexOf(" ") + 1));
            } else if (message.indexOf("video") == 0) {
                savePreferenceAndReopen("videoType", message.substring(message.indexOf(" ") + 1));
            } else if (message.indexOf("pump") == 0) {
                // For "pump:<text>", the part after the first colon is passed to checkTrial, and
                // the camera info is sent again so the peer sees the new flag.
                message = message.substring(message.indexOf(":") + 1);
                pumpEnabled = prefs.isPremium() || prefs.checkTrial(message);
                if (cameraDevice != null) {
                    sendCameraInfo(cameraDevice.getId());
                }
            } else {
                AppLog.error(message + " not int. return");
            }
        }
    }

    /**
     * Sends a reduced copy of the last saved file to the connected peer. A file that does not
     * decode as an image, such as a recording, returns without sending anything.
     */
    private void copyToWatch(File file) {
        if (file == null) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        // The sample size aims at about three times the preview size. Example: 4000x3000 with a
        // 360x360 preview gives min(11 / 3, 8 / 3) = min(3, 2) = 2, so 2000x1500 is decoded.
        options.inSampleSize = Math.min(options.outWidth / previewSize.getWidth() / 3, options.outHeight / previewSize.getHeight() / 3);
        Bitmap preview = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (preview == null) {
            return;
        }

        try {
            // The copy is written to the external cache at quality 85 under the same name, and the
            // original's EXIF orientation is copied into it.
            File cacheFile = new File(context.getExternalCacheDir(), file.getName());
            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                preview.compress(Bitmap.CompressFormat.JPEG, 85, out);
                preview.recycle();
                out.flush();
                ExifInterface oldExif = new ExifInterface(file.getAbsolutePath());
                ExifInterface newExif = new ExifInterface(cacheFile.getAbsolutePath());
                newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));
                newExif.saveAttributes();
                sendMessage(MessageCode.fs.toString());
                // fs is sent before the transfer so the peer knows a file is coming.
                fileTransfer.send(connection.getConnectedPeerAgent(), cacheFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.exception(e);
        }
    }

    /**
     * Stores the context, connection and file transfer, reads settings, registers the
     * accelerometer at UI rate and sets up the live-view receiver; no camera opens until
     * processData runs.
     */
    CameraProcessor(Context context, ServiceConnection connection, SAFileTransfer fileTransfer) {
        AppLog.log("CameraProcessor2()");
        this.context = context;
        prefs = AppSettings.getInstance(context);
        this.connection = connection;
        this.fileTransfer = fileTransfer;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = new OrientationSensor();
        if (sensorManager != null) {
            sensorManager.registerListener(orientationSensor, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }

        initReceiver();
        // Yellow two-pixel stroke used for the capture rings that previewCallback draws.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffff00);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

}
