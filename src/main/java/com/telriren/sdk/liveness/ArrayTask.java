/*
 * Carries a flag and its int array from LivenessDetector2.setStage to the main thread, where
 * stageFor turns them into a stage that goes to the current listener.
 */
package com.telriren.sdk.liveness;

import com.telriren.sdk.liveness.constants.STLivenessStage;

public final class ArrayTask implements Runnable {
    final LivenessDetector2 detector;
    final int value;
    final int[] data;

    @Override
    public void run() {
        OnLivenessListener listener = LivenessDetector2.getListener(detector);
        // This runs before the listener check, so a colour flag still advances the detector's
        // colour index when no listener is set. A null stage means the flag matched no branch in
        // stageFor.
        STLivenessStage stage = detector.stageFor(value, data);
        if (listener != null && stage != null) {
            listener.onUpdateStage(stage);
        }
    }

    ArrayTask(LivenessDetector2 detector, int value, int[] data) {
        this.detector = detector;
        this.value = value;
        this.data = data;
    }

    static {
        // A second load of a library the same class loader already loaded is ignored, so this
        // per-class load does no extra work.
        System.loadLibrary("ssid_liveness_jni");
    }

}
