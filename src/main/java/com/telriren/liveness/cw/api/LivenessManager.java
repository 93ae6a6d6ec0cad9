/*
 * A single shared instance holds the app's TDLiveness.Callback, which TDLiveness.init sets, and
 * turns the screens' reports into calls on it. Errors and cancels reach onError with the code as
 * text, and the fraud result reaches onSuccess. logError and reportEvent only write to the log.
 * With no callback set, reports are dropped without error.
 */
package com.telriren.liveness.cw.api;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * What the screens read of the session, and where they report its outcome.
 */
public class LivenessManager {
    private static final String TAG = "TDLiveness";
    private static final LivenessManager instance = new LivenessManager();

    /**
     * Set by TDLiveness.start. It is volatile so that a write on one thread is seen by reads on
     * other threads.
     */
    public volatile boolean livenessRunning;
    TDLiveness.Callback callback;
    private String sequenceId = "";

    public static LivenessManager getInstance() {
        return instance;
    }

    /**
     * Reads the option that TDLiveness stores, so TDLiveness.init must have run first.
     */
    public String getLicense() {
        return TDLiveness.getOption().getLicenseKey();
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    /**
     * The locale for a language tag, or null (the device's own) for none.
     */
    public Locale localeForLanguage(String language) {
        return TextUtils.isEmpty(language) ? null : Locale.forLanguageTag(language);
    }

    public void logError(int code, String message) {
        Log.w(TAG, code + ": " + message);
    }

    public void sendError(int code, String message) {
        deliverError(String.valueOf(code), message);
    }

    public void reportError(String code, String message, String sequenceId) {
        Log.w(TAG, code + ": " + message + " (" + sequenceId + ")");
        deliverError(code, message);
    }

    public void reportEvent(int code, String message) {
        Log.i(TAG, code + ": " + message);
    }

    public void cancelEvent(int code, String message) {
        deliverError(String.valueOf(code), message);
    }

    public void reportFraudResult(String result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    private void deliverError(String code, String message) {
        if (callback != null) {
            callback.onError(code, message);
        }
    }
}
