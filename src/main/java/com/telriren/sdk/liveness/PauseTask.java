package com.telriren.sdk.liveness;

public final class PauseTask implements Runnable {
    final LivenessDetector2 detector;
    final int value;

    @Override
    public native void run();

    /**
     * The detector and int are fixed at construction; run is native.
     */
    PauseTask(LivenessDetector2 detector, int value) {
        this.detector = detector;
        this.value = value;
    }

    static {
        System.loadLibrary("libssid_liveness_jni.so");
    }

}
