/*
 * Hosts a single SurfaceView child and starts a CameraSource on it only when two conditions meet:
 * a start request from start() and a live surface reported by the surface callback. startIfReady
 * is the one place the camera starts. start(), surfaceCreated and onLayout all call it, and it
 * clears the request after a successful start so later calls do nothing. On start it passes the
 * preview size, swapped to the screen orientation, and the camera facing to the overlay, then
 * clears its graphics. onLayout sizes the child to cover the view at the frame's aspect ratio.
 */
package fr.welmevio.connectedpool.data_model.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview of a CameraSource and keeps its overlay in step. The camera starts
 * once both start() has been called and the preview surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    /**
     * Set by start() with a non-null source and cleared only after cameraSource.start returns; if
     * that call throws, the flag stays set and the next surfaceCreated or layout tries again.
     */
    private boolean startRequested = false;
    /**
     * Follows the SurfaceView's surface through the callback, so the camera is never started on a
     * holder whose surface does not exist yet.
     */
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * A null source stops the current one first and leaves no request; the overlay is stored
     * either way. An IOException from starting on an existing surface reaches the caller here,
     * while the callback and layout paths only log it.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.overlay = overlay;

        if (cameraSource == null)
            stop();

        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null)
            cameraSource.stop();
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                if (size != null) {
                    // Example: a 640x480 preview gives min 480 and max 640, so a portrait screen
                    // reports 480 wide by 640 high to the overlay, and landscape reports 640 by
                    // 480.
                    int min = Math.min(size.getWidth(), size.getHeight());
                    int max = Math.max(size.getWidth(), size.getHeight());
                    // The frames are turned to the screen orientation before detection.
                    if (isPortraitMode())
                        overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                    else
                        overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clear();
            }
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException | RuntimeException e) {
                android.util.Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag is cleared; since the last start consumed the request, a new surface
            // starts the camera again only after another start() call.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * The preview fills the width of this view and keeps the frame's aspect ratio; what does not
     * fit is cut.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Used until the camera reports a preview size; only the 4:3 ratio matters for the layout
        // below.
        int previewWidth = 320;
        int previewHeight = 240;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            if (size != null) {
                previewWidth = size.getWidth();
                previewHeight = size.getHeight();
            }
        }

        // In portrait the frame is turned, so its width and height swap to match the screen.
        if (isPortraitMode()) {
            int tmp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = tmp;
        }

        final int viewWidth = right - left;
        final int viewHeight = bottom - top;

        // The width is filled first; if the resulting height falls short of the view, the height
        // is filled instead and the width overflows. Example: a 640x480 frame in portrait becomes
        // 480x640; in a 1080x1920 view the width fit gives 1440 high, which is short, so the child
        // becomes 1440x1920.
        int childWidth = viewWidth;
        int childHeight = (int) (((float) viewWidth / (float) previewWidth) * previewHeight);
        if (childHeight < viewHeight) {
            childHeight = viewHeight;
            childWidth = (int) (((float) viewHeight / (float) previewHeight) * previewWidth);
        }

        // Children are placed at the top-left corner, so any overflow is cut from the right or
        // bottom edge only.
        for (int i = 0; i < getChildCount(); ++i)
            getChildAt(i).layout(0, 0, childWidth, childHeight);

        // Layout is another chance to run a pending start; once the request is consumed this does
        // nothing.
        try {
            startIfReady();
        } catch (IOException | RuntimeException e) {
            android.util.Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    private boolean isPortraitMode() {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
