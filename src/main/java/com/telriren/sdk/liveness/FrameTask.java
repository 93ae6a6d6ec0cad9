package com.telriren.sdk.liveness;

public final class FrameTask implements Runnable {
    final LivenessDetector2 detector;
    final int value;
    final byte[] data;

    @Override
    public native void run();

    /**
     * The byte array is stored by reference, so later writes to it reach this task.
     */
    FrameTask(LivenessDetector2 detector, int value, byte[] data) {
        this.detector = detector;
        this.value = value;
        this.data = data;
    }

    static {
        System.loadLibrary("libssid_liveness_jni.so");
    }

}
