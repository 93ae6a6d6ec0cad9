/*
 * Gives each liveness motion its own bit, 1, 2, 4 or 8. OR-ing BLINK and YAW gives 9, and each
 * motion can be tested back out with and.
 */
package com.telriren.sdk.liveness.constants

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * List of liveness motions.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class STMotion {
   companion object {
       @JvmStatic
       val BLINK: Int = 1
       @JvmStatic
       val MOUTH: Int = 2
       @JvmStatic
       val NOD: Int = 4
       @JvmStatic
       val YAW: Int = 8
       /**
        * Runs on the first read of a motion value and loads the native library.
        */
       init {
           System.loadLibrary("ssid_liveness_jni")
       }
   }
}
