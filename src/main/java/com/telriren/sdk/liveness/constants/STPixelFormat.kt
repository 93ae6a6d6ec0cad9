/*
 * Tags ints that name an image buffer's pixel layout. Its six codes, 0 to 5, cover single-channel
 * gray, planar and semi-planar YUV 4:2:0, and packed BGRA and BGR.
 */
package com.telriren.sdk.liveness.constants

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
annotation class STPixelFormat {
    companion object {
        @JvmStatic
        val GRAY8: Int = 0
        @JvmStatic
        val YUV420P: Int = 1
        /**
         * NV12 and NV21 differ only in the order of the interleaved chroma bytes: U then V for
         * NV12, V then U for NV21.
         */
        @JvmStatic
        val NV12: Int = 2
        @JvmStatic
        val NV21: Int = 3
        @JvmStatic
        val BGRA8888: Int = 4
        @JvmStatic
        val BGR888: Int = 5

        /**
         * Runs on the first read of a format value and loads the native library.
         */
        init {
            System.loadLibrary("ssid_liveness_jni")
        }
    }
}
