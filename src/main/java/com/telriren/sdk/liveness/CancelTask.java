package com.telriren.sdk.liveness;

public final class CancelTask implements Runnable {
    final LivenessDetector2 detector;
    final int value;

    @Override
    public native void run();

    /**
     * Captures the detector and an int when built; run is implemented natively.
     */
    CancelTask(LivenessDetector2 detector, int value) {
        this.detector = detector;
        this.value = value;
    }

    static {
        System.loadLibrary("libssid_liveness_jni.so");
    }

}
