/*
 * Defines the annotation that tags color ints, such as those in the COLOR liveness stage, and the
 * color values it names, including an empty value of 0.
 */
package com.telriren.sdk.liveness.constants

import android.graphics.Color
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class STColor {
    companion object {
        const val NONE = 0
        /**
         * Color.rgb sets alpha to 255, so each color is opaque. NONE is a compile-time constant
         * that is inlined, so reading it never runs the companion init.
         */
        val RED: Int = Color.rgb(255, 0, 0)
        val GREEN: Int = Color.rgb(102, 255, 0)
        val BLUE: Int = Color.rgb(85, 0, 255)
        val YELLOW: Int = Color.rgb(230, 255, 0)

        /**
         * Runs on the first read of a non-const color and loads the native library before the
         * value is returned.
         */
        init {
            System.loadLibrary("ssid_liveness_jni")
        }
    }
}
