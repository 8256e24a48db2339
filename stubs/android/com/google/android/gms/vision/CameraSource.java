// Stand-in for Play services vision: CameraSource. It keeps the requested settings and whether it
// is started; it opens no camera. The camera is a device, so its stand-in is showCode: a code held
// in front of the camera (tests call it) reaches the detector of every started source as one frame.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraSource {
    private static final List<CameraSource> STARTED = new CopyOnWriteArrayList<>();

    private final Detector<?> detector;
    private final int previewWidth;
    private final int previewHeight;
    private final int facing;
    private final float fps;
    private SurfaceHolder holder;

    private CameraSource(Detector<?> detector, int previewWidth, int previewHeight, int facing, float fps) {
        this.detector = detector;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.facing = facing;
        this.fps = fps;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        this.holder = holder;
        STARTED.add(this);
        return this;
    }

    public void stop() {
        holder = null;
        STARTED.remove(this);
    }

    /** The device stand-in: one camera frame that shows a code of the given format. */
    public static void showCode(int format, String value) {
        for (CameraSource source : STARTED) {
            source.detector.receiveFrame(format, value);
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;
        private int facing = 0;
        private float fps = 30.0f;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, width, height, facing, fps);
        }
    }
}
