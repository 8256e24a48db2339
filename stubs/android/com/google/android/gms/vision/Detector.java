// Stand-in for Play services vision: Detector. It has no recognition engine: a frame from the
// CameraSource stand-in names its code, detect turns that into items, and the processor gets them.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    protected abstract SparseArray<T> detect(int format, String value);

    void receiveFrame(int format, String value) {
        if (processor != null) {
            processor.receiveDetections(new Detections<>(detect(format, value)));
        }
    }

    public boolean isOperational() {
        return true;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
