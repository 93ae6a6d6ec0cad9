package com.telriren.sdk.liveness;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telriren.sdk.liveness.model.Location;
import com.telriren.sdk.liveness.model.STResult;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class LivenessDetector2 {

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile so a listener written on one thread is seen by another thread reading it without
     * extra locking.
     */
    private volatile OnLivenessListener listener;
    private LD engine;

    /**
     * Static accessor that lets code outside the class read the private listener; returns null if
     * none is stored.
     */
    public static final OnLivenessListener getListener(LivenessDetector2 detector) {
        return detector.listener;
    }

    /**
     * Static accessor for the private engine field; returns null if none is stored.
     */
    public static final LD getEngine(LivenessDetector2 detector) {
        return detector.engine;
    }

    // Implemented in the native liveness library.
    public final native void a(int quality);

    public final native void b(int level);

    public final native void c(int flag);

    public final native void a();

    public final native void b();

    public final native void a(Context context, LD engine);

    public final native void a(int facing, int[] rotates);

    public final native void a(Location[] locations);

    public final native void a(int frameTimeStampIntra, byte[] data);

    public final native void a(int width, int height, int[] pixels);

    public final native void a(OnLivenessListener listener);

    public final native void a(STResult result);

    public final native void b(STResult result);

    /**
     * RUNTIME retention keeps the annotation readable through reflection while the app runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface LivenessFlag {
        public static final LivenessFlagValues defaultValues = LivenessFlagValues.INSTANCE;

        public final class LivenessFlagValues {
            private LivenessFlagValues() {
            }

            static {
                // Static initializer runs when the class is first used, before any of its native
                // methods are called.
                System.loadLibrary("libssid_liveness_jni.so");
            }

            static final LivenessFlagValues INSTANCE = new LivenessFlagValues();
            private static int current;

            public final native int e();

            public final native int f();

            public final native int a();

            public final native int c();

            public final native int d();

            public final native int g();

            public final native int b();

            private static final int FLAG_ONE = 1;
            private static final int FLAG_TWO = 2;
            private static final int FLAG_FOUR = 4;
            private static final int FLAG_EIGHT = 8;
            private static final int FLAG_SIXTEEN = 16;
            private static final int FLAG_THIRTY_TWO = 32;
            private static final int FLAG_SIXTY_FOUR = 64;
            private static final int NONE = -1;

        }

    }

    static {
        // Loads the library when the class initializes, ahead of the first native call.
        System.loadLibrary("libssid_liveness_jni.so");
    }

}
