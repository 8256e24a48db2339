/*
 * Uses two flags to decide when to start the camera source: start() sets startRequested, and the
 * surface callback sets surfaceAvailable. Whichever of the two comes last calls startIfReady(),
 * which starts the source on the SurfaceView's holder and gives the overlay the source's preview
 * size. stop() only stops the current source. release() also drops it, so a later start() needs a
 * new source.
 */
package de.dallera.app.widgets.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows a camera source on a surface and keeps the overlay's coordinates in step with it. The
 * source starts once both start() was called and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Set by start() and cleared after a successful start. If cameraSource.start() throws, it
     * stays set, so the next surfaceCreated tries again. A surface re-created after a successful
     * start does not restart the source without another start() call.
     */
    private boolean startRequested;
    /**
     * True from surfaceCreated until surfaceDestroyed. startIfReady only starts the source while
     * it is true.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context) {
        this(context, null);
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.overlay = overlay;
        // A null source stops the one already held and then replaces it with null. Nothing is
        // requested, and startIfReady is not called.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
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
                // Read after start() so the overlay gets the running source's size. The overlay
                // divides its own width and height by these numbers to scale graphics.
                overlay.setPreviewSize(cameraSource.getPreviewWidth(), cameraSource.getPreviewHeight());
            }
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // surfaceCreated cannot throw IOException, so a failed start is only logged here,
                // and startRequested stays set.
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceAvailable = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Children are placed in this view's own coordinates, so each one fills it. A view
            // laid out from left 20 to right 1100 gives its child the bounds 0..1080.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
