/*
 * Passes the face status from LivenessDetector2.setFaceStatus to the listener's
 * onUpdateQualityStatus on the main thread. It does nothing if the listener is null when the task
 * runs.
 */
package com.telriren.sdk.liveness;

public final class PauseTask implements Runnable {
    final LivenessDetector2 detector;
    final int value;

    @Override
    public void run() {
        OnLivenessListener listener = LivenessDetector2.getListener(detector);
        if (listener != null) {
            listener.onUpdateQualityStatus(value);
        }
    }

    /**
     * The detector and int are fixed at construction.
     */
    PauseTask(LivenessDetector2 detector, int value) {
        this.detector = detector;
        this.value = value;
    }

    static {
        System.loadLibrary("ssid_liveness_jni");
    }

}
