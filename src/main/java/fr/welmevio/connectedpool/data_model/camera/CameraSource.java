/*
 * Drives the camera so that a detector sees its preview frames. The caller configures the source
 * with Builder, then calls start with a surface; createCamera opens the camera, picks the preview
 * size, frame-rate range, NV21 format, rotation, focus and flash modes, and queues four preview
 * buffers. The preview callback passes each filled buffer to FrameProcessor.setNextFrame, and the
 * worker thread in run wraps the buffer in a Frame, calls detector.receiveFrame, then gives the
 * buffer back to the camera. cameraLock guards the camera, the worker and the buffer map. stop can
 * be followed by another start, while release also frees the detector.
 */
package fr.welmevio.connectedpool.data_model.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Drives the device camera (android.hardware.Camera) and hands each preview frame to a vision
 * Detector. Frames are processed on a worker thread; when the detector is slower than the
 * camera, frames in between are dropped and the newest one is processed next.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    /**
     * Builder.setFacing accepts only these two values, which are the Camera.CameraInfo constants.
     */
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Guards camera, processingThread, frameProcessor and bytesToByteBuffer; the worker also takes
     * it to return each buffer after detection.
     */
    private final Object cameraLock = new Object();

    private final Context context;
    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    /**
     * A request only: selectPreviewSize keeps the closest supported size, and getPreviewSize
     * reports the size the camera actually uses.
     */
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    /**
     * Frames per second, scaled by 1000 in selectPreviewFpsRange to match the camera's ranges.
     */
    private float requestedFps = 30.0f;
    /**
     * After createCamera both modes hold what the camera actually uses, so a later start applies
     * the resolved value again.
     */
    private String focusMode;
    private String flashMode;

    private Camera camera;
    /**
     * Written by createCamera under cameraLock and read by the worker for every Frame it builds.
     */
    private Size previewSize;
    private int rotation;

    private Thread processingThread;
    private FrameProcessor frameProcessor;
    /**
     * Maps each callback array to the ByteBuffer wrapping it; setNextFrame ignores any array not
     * in this map, and stop empties it.
     */
    private final IdentityHashMap<byte[], ByteBuffer> bytesToByteBuffer = new IdentityHashMap<>();

    /**
     * build returns the same instance the setters change, so setters called after build still
     * affect that source.
     */
    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            if (context == null)
                throw new IllegalArgumentException("No context supplied.");
            if (detector == null)
                throw new IllegalArgumentException("No detector supplied.");
            cameraSource = new CameraSource(context, detector);
        }

        /**
         * CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT)
                throw new IllegalArgumentException("Invalid camera: " + facing);
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0)
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0)
                throw new IllegalArgumentException("Invalid fps: " + fps);
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * A Camera.Parameters focus mode, or null to keep the camera's own. A mode the camera does
         * not support is ignored.
         */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode, or null to keep the camera's own.
         */
        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private CameraSource(Context context, Detector<?> detector) {
        // The context is used only to reach the window service in computeRotation; the application
        // context is kept when available.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.detector = detector;
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        // stop joins the worker first, so the detector is no longer receiving frames when it is
        // released.
        stop();
        detector.release();
    }

    /**
     * Opens the camera and starts the preview on the given surface, then starts feeding frames
     * to the detector.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            // A second start while running does nothing and keeps the first surface.
            if (camera != null)
                return this;

            camera = createCamera();
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // The camera is released and cleared before the exception is rethrown, so a later
                // start can try again.
                camera.release();
                camera = null;
                throw e;
            }

            // A fresh processor for each start, so frame ids and timestamps restart from zero.
            frameProcessor = new FrameProcessor();
            processingThread = new Thread(frameProcessor, "CameraSource");
            frameProcessor.setActive(true);
            processingThread.start();
        }
        return this;
    }

    /**
     * Stops the preview and the frame processing and closes the camera. The source can be
     * started again.
     */
    public void stop() {
        Thread thread;
        FrameProcessor processor;
        synchronized (cameraLock) {
            // Clearing the fields under the lock makes the preview callback see no processor and
            // stop queueing frames.
            thread = processingThread;
            processor = frameProcessor;
            processingThread = null;
            frameProcessor = null;
        }

        // The worker is joined outside the lock, which it takes to hand its buffer back.
        if (processor != null)
            processor.setActive(false);
        // The worker leaves once it sees active false, which happens only after any detector call
        // in progress returns.
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the camera is still closed below.
                Thread.currentThread().interrupt();
            }
        }

        synchronized (cameraLock) {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException ignored) {
                }
                camera.release();
                camera = null;
            }
            // Arrays from this session are forgotten; new buffers are made and registered on the
            // next start.
            bytesToByteBuffer.clear();
        }
    }

    /**
     * Changes the flash mode, at once when the camera is running. Returns false when the running
     * camera does not support the mode.
     */
    public boolean setFlashMode(String mode) {
        synchronized (cameraLock) {
            flashMode = mode;
            // Without a running camera the mode is only stored and true is returned; createCamera
            // applies it on the next start only if supported.
            if (camera == null || mode == null)
                return true;
            Camera.Parameters parameters = camera.getParameters();
            List<String> supported = parameters.getSupportedFlashModes();
            if (supported == null || !supported.contains(mode))
                return false;
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return true;
        }
    }

    /**
     * The size of the preview frames, known once the camera has started.
     */
    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    private Camera createCamera() throws IOException {
        int cameraId = getIdForFacing(facing);
        if (cameraId == -1)
            throw new IOException("Could not find requested camera.");
        Camera newCamera = Camera.open(cameraId);
        if (newCamera == null)
            throw new IOException("Could not open the camera.");

        try {
            Camera.Parameters parameters = newCamera.getParameters();

            // Example with a 1024x768 request: 1280x720 scores 256+48 = 304 and 960x720 scores
            // 64+48 = 112, so 960x720 is used.
            Camera.Size size = selectPreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                previewSize = new Size(size.width, size.height);
                parameters.setPreviewSize(size.width, size.height);
            } else {
                Camera.Size current = parameters.getPreviewSize();
                previewSize = new Size(current.width, current.height);
            }

            int[] fpsRange = selectPreviewFpsRange(parameters.getSupportedPreviewFpsRange());
            if (fpsRange != null)
                parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);

            parameters.setPreviewFormat(ImageFormat.NV21);

            rotation = computeRotation(newCamera, parameters, cameraId);

            if (focusMode != null && parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(focusMode))
                parameters.setFocusMode(focusMode);
            // Reads back the effective mode, which stays the camera's own when the requested one
            // was unsupported.
            focusMode = parameters.getFocusMode();

            if (flashMode != null && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashMode))
                parameters.setFlashMode(flashMode);
            flashMode = parameters.getFlashMode();

            newCamera.setParameters(parameters);

            newCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The field is read on each frame, so frames stop flowing as soon as stop
                    // clears it.
                    FrameProcessor processor = frameProcessor;
                    if (processor != null)
                        processor.setNextFrame(data, camera);
                }
            });
            // Four buffers: one being filled by the camera, one being read by the detector and two
            // in between.
            for (int i = 0; i < 4; i++)
                newCamera.addCallbackBuffer(createPreviewBuffer(previewSize));

            return newCamera;
        } catch (RuntimeException e) {
            // Releases the camera opened above when configuration fails; start then never assigns
            // it.
            newCamera.release();
            throw e;
        }
    }

    private static int getIdForFacing(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Returns the first camera with the requested facing, or -1 when none has it.
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing)
                return i;
        }
        return -1;
    }

    /**
     * The supported size whose width and height are closest to the requested ones.
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null)
            return null;
        Camera.Size selected = null;
        int minDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Distance is the sum of the width and height gaps; on a tie the earlier size in the
            // list wins.
            int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
            if (diff < minDiff) {
                selected = size;
                minDiff = diff;
            }
        }
        return selected;
    }

    /**
     * The supported range whose bounds are closest to the requested frame rate (ranges are in
     * thousandths of a frame per second).
     */
    private int[] selectPreviewFpsRange(List<int[]> ranges) {
        if (ranges == null)
            return null;
        // Example: 30 fps gives 30000; range [15000,30000] scores 15000 and [30000,30000] scores
        // 0, so the fixed 30 fps range wins.
        int desired = (int) (requestedFps * 1000.0f);
        int[] selected = null;
        int minDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(desired - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < minDiff) {
                selected = range;
                minDiff = diff;
            }
        }
        return selected;
    }

    /**
     * Turns the preview to match the display and returns the rotation the detector must apply
     * to the frames, as a Frame.ROTATION_* value.
     */
    private int computeRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: break;
            }
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int angle;
        int displayAngle;
        if (cameraInfo.facing == CAMERA_FACING_FRONT) {
            // Example: a front camera with orientation 270 on an unrotated display gives angle 270
            // and, mirrored, a display angle of 90.
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            // Example: a back camera with orientation 90 on an unrotated display gives 90 both
            // ways, and 90 / 90 = 1 is returned for the detector.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }

        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
        return angle / 90;
    }

    private byte[] createPreviewBuffer(Size size) {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        // NV21 uses 12 bits per pixel: 960x720 gives 8,294,400 bits, that is 1,036,800 bytes, plus
        // one spare byte.
        long sizeInBits = (long) size.getHeight() * size.getWidth() * bitsPerPixel;
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0d) + 1;

        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        // Registration lets setNextFrame recognise the array when the camera hands it back.
        bytesToByteBuffer.put(byteArray, buffer);
        return byteArray;
    }

    /**
     * Keeps only the newest frame and passes it to the detector when the previous one is done.
     */
    private class FrameProcessor implements Runnable {
        private final Object lock = new Object();
        /**
         * Frame timestamps are measured from this moment, not from the camera.
         */
        private final long startTimeMillis = SystemClock.elapsedRealtime();
        private boolean active = true;
        private long pendingTimeMillis;
        /**
         * Counts every accepted frame, including ones replaced before processing, so the detector
         * sees gaps in ids where frames were dropped.
         */
        private int pendingFrameId = 0;
        private ByteBuffer pendingFrameData;

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // An unread frame is superseded: its buffer goes straight back to the camera so
                // the camera keeps buffers to fill.
                if (pendingFrameData != null) {
                    camera.addCallbackBuffer(pendingFrameData.array());
                    pendingFrameData = null;
                }

                if (!bytesToByteBuffer.containsKey(data))
                    return;

                pendingTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis;
                pendingFrameId++;
                pendingFrameData = bytesToByteBuffer.get(data);
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            Frame outputFrame;
            ByteBuffer data;

            while (true) {
                synchronized (lock) {
                    // Sleeps until a frame arrives or the processor is deactivated; deactivation
                    // wins even when a frame is pending.
                    while (active && pendingFrameData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active)
                        return;

                    outputFrame = new Frame.Builder()
                            .setImageData(pendingFrameData, previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setId(pendingFrameId)
                            .setTimestampMillis(pendingTimeMillis)
                            .setRotation(rotation)
                            .build();
                    // Taking the buffer out of pendingFrameData stops setNextFrame from giving it
                    // back to the camera while the detector still reads it.
                    data = pendingFrameData;
                    pendingFrameData = null;
                }

                try {
                    // Runs outside the lock, so the camera callback can queue a newer frame during
                    // detection.
                    detector.receiveFrame(outputFrame);
                } catch (RuntimeException e) {
                    android.util.Log.e("CameraSource", "Exception thrown from the detector", e);
                } finally {
                    // The buffer is returned only while the camera is open; once stop has closed
                    // it, the buffer is simply dropped.
                    synchronized (cameraLock) {
                        if (camera != null)
                            camera.addCallbackBuffer(data.array());
                    }
                }
            }
        }
    }
}
