// Stand-in for Mobile Vision's Detector: Mobile Vision runs in Google Play services, which can't run
// here. A frame (ARGB pixels) goes through detect() and what it finds goes to the processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    protected abstract SparseArray<T> detect(int[] argb, int width, int height);

    void receiveFrame(int[] argb, int width, int height) {
        SparseArray<T> items = detect(argb, width, height);
        if (processor != null)
            processor.receiveDetections(new Detections<>(items));
    }
}
