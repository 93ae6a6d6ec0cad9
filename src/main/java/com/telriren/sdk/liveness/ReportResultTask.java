package com.telriren.sdk.liveness;

import com.telriren.sdk.liveness.model.STResult;

public final class ReportResultTask implements Runnable {
    final LivenessDetector2 detector;
    final STResult result;

    @Override
    public native void run();

    /**
     * Keeps the result object as passed, not copied, together with the detector; run is native.
     */
    ReportResultTask(LivenessDetector2 detector, STResult result) {
        this.detector = detector;
        this.result = result;
    }

    static {
        System.loadLibrary("libssid_liveness_jni.so");
    }

}
