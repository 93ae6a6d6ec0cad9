package com.telriren.sdk.liveness;

import com.telriren.sdk.liveness.model.STResult;

public final class PostResultTask implements Runnable {
    final LivenessDetector2 detector;
    final STResult result;

    @Override
    public native void run();

    /**
     * The result is stored by reference alongside the detector; run is implemented natively.
     */
    PostResultTask(LivenessDetector2 detector, STResult result) {
        this.detector = detector;
        this.result = result;
    }

    static {
        System.loadLibrary("libssid_liveness_jni.so");
    }

}
