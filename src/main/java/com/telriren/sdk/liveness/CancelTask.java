/*
 * Delivers a face count posted by LivenessDetector2.updateFaceCount to the listener on the main
 * thread. The listener is read when the task runs, so a detector already released gets nothing.
 */
package com.telriren.sdk.liveness;

public final class CancelTask implements Runnable {
    final LivenessDetector2 detector;
    final int value;

    @Override
    public void run() {
        OnLivenessListener listener = LivenessDetector2.getListener(detector);
        if (listener != null) {
            listener.onUpdateFaceCount(value);
        }
    }

    /**
     * Captures the detector and an int when built.
     */
    CancelTask(LivenessDetector2 detector, int value) {
        this.detector = detector;
        this.value = value;
    }

    static {
        System.loadLibrary("ssid_liveness_jni");
    }

}
