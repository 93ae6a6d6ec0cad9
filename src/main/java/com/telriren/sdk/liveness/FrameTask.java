/*
 * Forwards a command and its bytes from LivenessDetector2.uploadData to the listener on the main
 * thread, together with the engine's online callback.
 */
package com.telriren.sdk.liveness;

public final class FrameTask implements Runnable {
    final LivenessDetector2 detector;
    final int value;
    final byte[] data;

    @Override
    public void run() {
        OnLivenessListener listener = LivenessDetector2.getListener(detector);
        // The engine is also read at run time. After release both it and the listener are null, so
        // nothing is uploaded.
        LD engine = LivenessDetector2.getEngine(detector);
        if (listener != null && engine != null) {
            listener.uploadData(value, data, engine.getOnlineCallback());
        }
    }

    FrameTask(LivenessDetector2 detector, int value, byte[] data) {
        this.detector = detector;
        this.value = value;
        this.data = data;
    }

    static {
        System.loadLibrary("ssid_liveness_jni");
    }

}
