/*
 * Receives events from an LD engine, which attach registers this detector with, and relays each
 * one to an OnLivenessListener on the main thread. Each reporting method wraps its arguments in a
 * small Runnable and posts it to one Handler on the main looper, so reports reach the listener in
 * posting order whatever thread made them. The tasks read the listener and the engine through the
 * static getters when they run, not when they are posted, so setListener, release and clearPending
 * also affect reports still queued. stageFor keeps a colour index across calls, and attach resets
 * it.
 */
package com.telriren.sdk.liveness;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telriren.sdk.liveness.constants.STLivenessStage;
import com.telriren.sdk.liveness.model.Location;
import com.telriren.sdk.liveness.model.STResult;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class LivenessDetector2 {

    /**
     * Every task goes through this single handler, so the main thread runs them one at a time in
     * the order they were posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a listener set or cleared on one thread is seen by tasks that later run on
     * the main thread.
     */
    private volatile OnLivenessListener listener;
    private LD engine;

    /**
     * The task classes use these accessors to read the fields at the moment they run.
     */
    public static final OnLivenessListener getListener(LivenessDetector2 detector) {
        return detector.listener;
    }

    public static final LD getEngine(LivenessDetector2 detector) {
        return detector.engine;
    }

    /** Index of the colour stage that the next colour flag reports. */
    private int colorIndex;

    public final void setInitResult(int code) {
        handler.post(new ClearTask(this, code));
    }

    public final void setFaceStatus(int faceStatus) {
        handler.post(new PauseTask(this, faceStatus));
    }

    public final void updateFaceCount(int faceCount) {
        handler.post(new CancelTask(this, faceCount));
    }

    /**
     * Drops the reports still waiting for the main thread.
     */
    public final void clearPending() {
        // A null token removes every pending callback and message on this handler, so queued
        // results and stages are lost as well, not only frame uploads.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Lets go of the listener and the engine.
     */
    public final void release() {
        // This is cleared first so that tasks already queued find no listener and deliver nothing.
        listener = null;
        if (engine != null) {
            // Undoes the setEventDispatcher registration made in attach before the reference is
            // dropped.
            engine.clearEventDispatcher();
        }
        engine = null;
    }

    public final void attach(Context context, LD engine) {
        // The colour index restarts with each attached engine, because stageFor takes its colour
        // list from that engine's config.
        this.engine = engine;
        colorIndex = 0;
        engine.setEventDispatcher(this);
    }

    public final void setStage(int flag, int[] motions) {
        handler.post(new ArrayTask(this, flag, motions));
    }

    public final void setLocations(Location[] locations) {
        handler.post(new LocationTask(this, locations));
    }

    public final void uploadData(int cmd, byte[] data) {
        handler.post(new FrameTask(this, cmd, data));
    }

    public final native void a(int width, int height, int[] pixels);

    /**
     * This also takes effect for tasks already queued, since they read the listener only when they
     * run.
     */
    public final void setListener(OnLivenessListener listener) {
        this.listener = listener;
    }

    public final void onResult(STResult result) {
        handler.post(new PostResultTask(this, result));
    }

    public final void notifyServerResult(STResult result) {
        handler.post(new ReportResultTask(this, result));
    }

    /**
     * The stage for a flag that LD reports: a motion, or the next colour of the session.
     */
    final STLivenessStage stageFor(int flag, int[] motions) {
        // Flags are single powers of two but are compared with ==. A combined value such as 3, the
        // none flag -1, and 16 all match no branch and return null.
        LivenessFlag.LivenessFlagValues flags = LivenessFlag.defaultValues;
        // Any flag other than the colour flag restarts the colour sequence, so a motion between
        // colour flags makes the next colour start from the first again.
        if (flag != flags.getColorFlag()) {
            colorIndex = 0;
        }
        if (flag == flags.getBlinkFlag()) {
            return new STLivenessStage.BLINK(flag, motions);
        } else if (flag == flags.getMouthFlag()) {
            return new STLivenessStage.MOUTH(flag, motions);
        } else if (flag == flags.getNodFlag()) {
            return new STLivenessStage.NOD(flag, motions);
        } else if (flag == flags.getYawFlag()) {
            return new STLivenessStage.YAW(flag, motions);
        } else if (flag == flags.getColorFlag() && engine != null) {
            int[] colors = engine.getConfig().getColors();
            // The index grows on every colour flag, even past the end. With three colours, four
            // colour flags in a row give indexes 0, 1, 2 and then null. A blink flag after them
            // resets the index, and the next colour flag gives index 0 again.
            int index = colorIndex++;
            return index < colors.length ? new STLivenessStage.COLOR(colors[index], index, colors) : null;
        }
        return null;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface LivenessFlag {
        /**
         * This is the shared instance through which stageFor reads the flag values.
         */
        public static final LivenessFlagValues defaultValues = LivenessFlagValues.INSTANCE;

        public final class LivenessFlagValues {
            private LivenessFlagValues() {
            }

            static {
                // Static initializers run in textual order, so the library is loaded before
                // INSTANCE below is built.
                System.loadLibrary("ssid_liveness_jni");
            }

            static final LivenessFlagValues INSTANCE = new LivenessFlagValues();
            private static int current;

            public final int getYawFlag() {
                return FLAG_EIGHT;
            }

            public final int getFlagTypeF() {
                return FLAG_SIXTEEN;
            }

            public final int getNoneFlag() {
                return NONE;
            }

            public final int getMouthFlag() {
                return FLAG_TWO;
            }

            public final int getNodFlag() {
                return FLAG_FOUR;
            }

            public final int getColorFlag() {
                return FLAG_THIRTY_TWO;
            }

            public final int getBlinkFlag() {
                return FLAG_ONE;
            }

            /**
             * Each stage flag is a distinct power of two, and NONE, at -1, lies outside that set.
             */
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
        // Loads the JNI library when the class initializes, which the native method a needs before
        // it can be called.
        System.loadLibrary("ssid_liveness_jni");
    }

}
