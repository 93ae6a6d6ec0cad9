/*
 * Static entry point that an app calls in two steps: init stores the option and the callback, and
 * start opens the ready screen. init keeps the option in a static field that LivenessManager
 * reads, hands the callback to LivenessManager, points ApiClient at the option's base URL and
 * starts RequestExecutor, so start must come after init. Calling init again replaces the option
 * and the callback for later sessions.
 */
package com.telriren.liveness.cw.api;

import android.content.Context;
import android.content.Intent;

import com.telriren.liveness.cw.api.reflect.ReflectHelper;
import com.telriren.liveness.cw.api.ui.TDLivenessReadyActivity;
import com.telriren.liveness.cw.st.http.ApiClient;
import com.telriren.liveness.cw.st.http.RequestExecutor;
import com.telriren.sdk.liveness.STLiveness;

/**
 * The app's entry: init with the option and a callback, then start.
 */
public class TDLiveness {
    public static Option option;
    public static Context mContext;

    public static Option getOption() {
        return option;
    }

    public static String getSDKVersion() {
        return STLiveness.getVersion();
    }

    /**
     * Keeps the option and the app's callback, points the HTTP client at the backend and starts
     * its executor.
     */
    public static void init(Context context, Option option, Callback callback) {
        TDLiveness.option = option;
        // Only the application context is kept, so a static field never holds an activity alive.
        mContext = context.getApplicationContext();
        LivenessManager.getInstance().callback = callback;
        ApiClient.setBaseUrl(option.getBaseUrl());
        RequestExecutor.initExecutor();
        ReflectHelper.invokeInit(mContext);
    }

    /**
     * Opens the ready screen.
     */
    public static void start(Context context) {
        // Marked before the screen opens, so the flag is already true when the ready screen
        // starts.
        LivenessManager.getInstance().livenessRunning = true;
        Intent intent = new Intent(context, TDLivenessReadyActivity.class);
        // The context may be the application rather than an activity, and starting an activity
        // from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Where the outcome of a check reaches the app.
     */
    public interface Callback {
        /**
         * The check passed the backend's fraud check; result is the backend's raw answer.
         */
        void onSuccess(String result);

        /**
         * The check ended without a result: an error, a refusal or a cancel (20711, 20712).
         */
        void onError(String code, String message);
    }

    /**
     * Immutable once built: every field is final and has only a getter.
     */
    public static class Option {
        private final String partnerCode;
        private final String licenseKey;
        private final String baseUrl;
        private final String language;
        private final int httpTimeout;

        /**
         * @param language a language tag such as "en" or "zh-CN", or null for the device's
         * @param httpTimeout in milliseconds
         */
        public Option(String partnerCode, String licenseKey, String baseUrl, String language, int httpTimeout) {
            this.partnerCode = partnerCode;
            this.licenseKey = licenseKey;
            this.baseUrl = baseUrl;
            this.language = language;
            this.httpTimeout = httpTimeout;
        }

        public String getPartnerCode() {
            return partnerCode;
        }

        public String getLicenseKey() {
            return licenseKey;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getLanguage() {
            return language;
        }

        public int getHttpTimeout() {
            return httpTimeout;
        }
    }
}
