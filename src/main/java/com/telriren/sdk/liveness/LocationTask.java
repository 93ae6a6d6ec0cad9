package com.telriren.sdk.liveness;

import com.telriren.sdk.liveness.model.Location;

public final class LocationTask implements Runnable {
    final LivenessDetector2 detector;
    final Location[] locations;

    @Override
    public native void run();

    /**
     * Keeps the location array as passed; writes to it after construction change what run
     * receives.
     */
    LocationTask(LivenessDetector2 detector, Location[] locations) {
        this.detector = detector;
        this.locations = locations;
    }

    static {
        System.loadLibrary("libssid_liveness_jni.so");
    }

}
