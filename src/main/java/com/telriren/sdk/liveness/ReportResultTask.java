/*
 * Carries an STResult posted by LivenessDetector2.notifyServerResult to the listener's
 * onOptionalServerResult on the main thread. It looks up the listener only when it runs, so a
 * detector released in the meantime gets nothing.
 */
package com.telriren.sdk.liveness;

import com.telriren.sdk.liveness.model.STResult;

public final class ReportResultTask implements Runnable {
    final LivenessDetector2 detector;
    final STResult result;

    @Override
    public void run() {
        OnLivenessListener listener = LivenessDetector2.getListener(detector);
        if (listener != null) {
            listener.onOptionalServerResult(result);
        }
    }

    /**
     * Keeps the result object as passed, not copied, together with the detector.
     */
    ReportResultTask(LivenessDetector2 detector, STResult result) {
        this.detector = detector;
        this.result = result;
    }

    static {
        System.loadLibrary("ssid_liveness_jni");
    }

}
