/*
 * Holds a detector, a width, a height and a pixel array for run, which is native. The static block
 * loads the JNI library when the class initializes, before any instance exists, so run can be
 * linked.
 */
package com.telriren.sdk.liveness;

public final class SetImageTask implements Runnable {
    final LivenessDetector2 detector;
    final int width;
    final int height;
    final int[] pixels;

    @Override
    public native void run();

    SetImageTask(LivenessDetector2 detector, int width, int height, int[] pixels) {
        this.detector = detector;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    static {
        System.loadLibrary("ssid_liveness_jni");
    }

}
