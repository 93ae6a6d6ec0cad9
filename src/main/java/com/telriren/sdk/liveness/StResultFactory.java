/*
 * Builds STResult values from an integer code, pairing each code with a fixed English message. The
 * one-argument form feeds the two-argument form, which looks up the message with messageFor and
 * passes its second string through to the STResult constructor unchanged. Codes that STResultCode
 * does not name get a generic fallback message. A prebuilt result for the unsupported-architecture
 * code is also kept.
 */
package com.telriren.sdk.liveness;

import com.telriren.sdk.liveness.constants.STResultCode;
import com.telriren.sdk.liveness.model.STResult;

public final class StResultFactory {
    private StResultFactory() {
    }

    public static final STResult createResult(int code) {
        // For example, createResult(STResultCode.LICENSE_EXPIRED) ends as new
        // STResult(LICENSE_EXPIRED, "license expired", extra) with an empty extra string.
        return createResult(code, "");
    }

    public static final STResult createResult(int code, String businessId) {
        // businessId becomes the STResult's third constructor argument, the one the three-argument
        // overload calls extra.
        return createResult(code, messageFor(code), businessId);
    }

    public static final STResult createResult(int code, String message, String extra) {
        // The message is taken as given here, so a caller of this overload can pair any code with
        // any message.
        return new STResult(code, message, extra);
    }

    /**
     * The message for each code that STResultCode names.
     */
    static String messageFor(int code) {
        // The case labels must be compile-time constants with distinct values or the switch does
        // not compile. Any code not listed, including a newly added STResultCode member, falls to
        // the default.
        switch (code) {
            case STResultCode.OK: return "ok";
            case STResultCode.LICENSE_NOT_FOUND: return "license not found";
            case STResultCode.SYSTEM_ERROR: return "system error";
            case STResultCode.UNSUPPORTED_SYSTEM_ARCH: return "unsupported system arch";
            case STResultCode.TRACKING_LOST: return "tracking lost";
            case STResultCode.INVALID_INPUT_DATA: return "invalid input data";
            case STResultCode.ONLINE_TIME_OUT: return "online time out";
            case STResultCode.READY_TIME_OUT: return "ready time out";
            case STResultCode.SILENT_TIME_OUT: return "silent time out";
            case STResultCode.LIVE_COLOR_TIME_OUT: return "color time out";
            case STResultCode.LIVE_MOUTH_TIMEOUT: return "mouth time out";
            case STResultCode.LIVE_NOD_TIMEOUT: return "nod time out";
            case STResultCode.LIVE_BLINK_TIMEOUT: return "blink time out";
            case STResultCode.LIVE_YAW_TIMEOUT: return "yaw time out";
            case STResultCode.LOAD_LICENSE_FAILED: return "load license failed";
            case STResultCode.LICENSE_NO_MATCH_CAPABILITY: return "license does not match capability";
            case STResultCode.LICENSE_MISS_CRITICAL_KEY: return "license misses a critical key";
            case STResultCode.LICENSE_EXPIRED: return "license expired";
            case STResultCode.LICENSE_APPID_NOT_MATCH: return "license app id does not match";
            case STResultCode.LICENSE_PLATFORM_UNSUPPORTED: return "license platform unsupported";
            case STResultCode.LICENSE_NO_MATCH_UUID: return "license uuid does not match";
            case STResultCode.LICENSE_NOT_ACTIVE: return "license not active";
            case STResultCode.LICENSE_NOT_ACTIVATED: return "license not activated";
            default: return "other error";
        }
    }

    static {
        // Static initializers run in textual order, so the library is loaded before INSTANCE and
        // unsupportedArchResult are built.
        System.loadLibrary("ssid_liveness_jni");
    }

    public static final StResultFactory INSTANCE = new StResultFactory();
    /**
     * Built once at class initialization with the same code and message that
     * createResult(STResultCode.UNSUPPORTED_SYSTEM_ARCH) would produce.
     */
    public static STResult unsupportedArchResult = new STResult(STResultCode.UNSUPPORTED_SYSTEM_ARCH, "unsupported system arch", "");

}
