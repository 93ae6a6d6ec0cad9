/*
 * Delivers an STResult from LivenessDetector2.onResult to the listener's onResult on the main
 * thread. A result posted before release but run after it is dropped, because the listener is null
 * by then.
 */
package com.telriren.sdk.liveness;

import com.telriren.sdk.liveness.model.STResult;

public final class PostResultTask implements Runnable {
    final LivenessDetector2 detector;
    final STResult result;

    @Override
    public void run() {
        OnLivenessListener listener = LivenessDetector2.getListener(detector);
        if (listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * The result is stored by reference alongside the detector.
     */
    PostResultTask(LivenessDetector2 detector, STResult result) {
        this.detector = detector;
        this.result = result;
    }

    static {
        System.loadLibrary("ssid_liveness_jni");
    }

}
