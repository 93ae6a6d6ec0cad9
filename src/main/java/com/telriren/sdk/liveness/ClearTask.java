/*
 * Turns an init code from LivenessDetector2.setInitResult into an STResult through StResultFactory
 * and passes it to the listener's onInit on the main thread. It skips the call if no listener is
 * set at that moment.
 */
package com.telriren.sdk.liveness;

public final class ClearTask implements Runnable {
    final LivenessDetector2 detector;
    final int value;

    @Override
    public void run() {
        OnLivenessListener listener = LivenessDetector2.getListener(detector);
        if (listener != null) {
            listener.onInit(StResultFactory.createResult(value));
        }
    }

    ClearTask(LivenessDetector2 detector, int value) {
        this.detector = detector;
        this.value = value;
    }

    static {
        System.loadLibrary("ssid_liveness_jni");
    }

}
