/*
 * Hands the face locations from LivenessDetector2.setLocations to the listener's onUpdateFaceRect
 * on the main thread, passing the array as given. Nothing is sent once the listener is null.
 */
package com.telriren.sdk.liveness;

import com.telriren.sdk.liveness.model.Location;

public final class LocationTask implements Runnable {
    final LivenessDetector2 detector;
    final Location[] locations;

    @Override
    public void run() {
        OnLivenessListener listener = LivenessDetector2.getListener(detector);
        if (listener != null) {
            listener.onUpdateFaceRect(locations);
        }
    }

    LocationTask(LivenessDetector2 detector, Location[] locations) {
        this.detector = detector;
        this.locations = locations;
    }

    static {
        System.loadLibrary("ssid_liveness_jni");
    }

}
