package com.telriren.sdk.liveness;

public final class ClearTask implements Runnable {
    final LivenessDetector2 detector;
    final int value;

    @Override
    public native void run();

    /**
     * Fields are final, so the task always sees the values given here.
     */
    ClearTask(LivenessDetector2 detector, int value) {
        this.detector = detector;
        this.value = value;
    }

    static {
        System.loadLibrary("libssid_liveness_jni.so");
    }

}
