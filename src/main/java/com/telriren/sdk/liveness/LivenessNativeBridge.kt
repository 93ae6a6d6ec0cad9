package com.telriren.sdk.liveness

/**
 * 活体检测native调用类
 */
class LivenessNativeBridge private constructor() {    companion object {
        /**
         * Single shared instance; the constructor is private.
         */
        val instance: LivenessNativeBridge = LivenessNativeBridge()
        private var loadCount = 0

        init {
            System.loadLibrary("ssid_liveness_jni")
        }
    }

    /**
     * Synchronized on the shared instance, so calls to acquire and release never overlap.
     */
    @Synchronized
    fun acquire() {
        loadCount++
        ni()
    }

    @Synchronized
    fun release() {
        loadCount--
        ndi()
    }

    private external fun ni()

    private external fun ndi()
}
