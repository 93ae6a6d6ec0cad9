package com.telriren.sdk.liveness;

public final class ArrayTask implements Runnable {
    final LivenessDetector2 detector;
    final int value;
    final int[] data;

    @Override
    public native void run();

    /**
     * The int array is not copied, so changes made after construction are visible here.
     */
    ArrayTask(LivenessDetector2 detector, int value, int[] data) {
        this.detector = detector;
        this.value = value;
        this.data = data;
    }

    static {
        System.loadLibrary("libssid_liveness_jni.so");
    }

}
