/*
 * Collects the integer result codes as compile-time constants grouped by range: 0 for success, the
 * 1000s for general failures, the 3000s for timeouts and the 6000s for license problems. As const
 * members of an object, each value is inlined into callers, and reading one loads no native
 * library.
 */
package com.telriren.sdk.liveness.constants

/**
 * If something went wrong when call the api method, we will get an [Int] error code.
 */
object STResultCode {

    /**
     * call api without error.
     */
    const val OK = 0

    /**
     * call api return some error.
     */
    const val LICENSE_NOT_FOUND                           = 1000
    const val SYSTEM_ERROR                                = 1010
    const val UNSUPPORTED_SYSTEM_ARCH                     = 1020
    const val TRACKING_LOST                               = 1030
    const val INVALID_INPUT_DATA                          = 1040
    const val OTHER_ERROR                                 = 1100

    // custom result code start
    const val ONLINE_TIME_OUT                             = 3000
    /**
     * The 3000s split into readiness and silent-check timeouts at 3000 to 3002, the color stage at
     * 3010, and the motion stages at 3020 to 3023.
     */
    const val READY_TIME_OUT                              = 3001
    const val SILENT_TIME_OUT                             = 3002
    const val LIVE_COLOR_TIME_OUT                         = 3010
    /**
     * There is one timeout code per motion stage, in the same order as the motion cases of
     * STLivenessStage: mouth, nod, blink, yaw.
     */
    const val LIVE_MOUTH_TIMEOUT                          = 3020
    const val LIVE_NOD_TIMEOUT                            = 3021
    const val LIVE_BLINK_TIMEOUT                          = 3022
    const val LIVE_YAW_TIMEOUT                            = 3023

    // license result code
    const val LOAD_LICENSE_FAILED                         = 6005
    /**
     * License codes are not contiguous and are not listed in numeric order; 6032 appears after
     * 6035.
     */
    const val LICENSE_NO_MATCH_CAPABILITY                 = 6006
    const val LICENSE_MISS_CRITICAL_KEY                   = 6008
    const val LICENSE_EXPIRED                             = 6031
    const val LICENSE_APPID_NOT_MATCH                     = 6033
    const val LICENSE_PLATFORM_UNSUPPORTED                = 6035
    const val LICENSE_NO_MATCH_UUID                       = 6032
    const val LICENSE_NOT_ACTIVE                          = 6036
    const val LICENSE_NOT_ACTIVATED                       = 6037
}
