/*
 * Tags ints that give an image's orientation and names four values, 0 to 3, in the order up, left,
 * down, right.
 */
package com.telriren.sdk.liveness.constants

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class STImageOrientation {
    companion object {
        @JvmStatic
        val UP: Int = 0
        @JvmStatic
        val LEFT: Int = 1
        @JvmStatic
        val DOWN: Int = 2
        @JvmStatic
        val RIGHT: Int = 3

        /**
         * Runs on the first read of any orientation value and loads the native library.
         */
        init {
            System.loadLibrary("ssid_liveness_jni")
        }
    }
}
