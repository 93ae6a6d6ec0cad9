/*
 * Numbers the face-check states: 0 while detection is still running, and consecutive codes 1 to 19
 * for problems. These cover a missing face, one occluded region each at 2 to 6, a face out of
 * place at 7 to 12, a bad head angle, lighting or blur at 14 to 16, closed eyes, an open mouth and
 * several faces. The annotation marks ints, functions and fields that carry these codes. BINARY
 * retention keeps it in class files but hides it from reflection at runtime.
 */
package com.telriren.sdk.liveness.constants

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(
        AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER,
        AnnotationTarget.PROPERTY_SETTER,
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.FIELD,
        AnnotationTarget.LOCAL_VARIABLE
)
annotation class STFaceStatus{
    companion object {
        @JvmStatic
        val ST_PHASE_STATUS_DETECTING: Int = 0
        @JvmStatic
        val ST_PHASE_STATUS_NOT_FOUND: Int = 1
        @JvmStatic
        val ST_PHASE_STATUS_OCCLUSION_BROW: Int = 2
        @JvmStatic
        val ST_PHASE_STATUS_OCCLUSION_EYE: Int = 3
        @JvmStatic
        val ST_PHASE_STATUS_OCCLUSION_NOSE: Int = 4
        @JvmStatic
        val ST_PHASE_STATUS_OCCLUSION_MOUTH: Int = 5
        @JvmStatic
        val ST_PHASE_STATUS_OCCLUSION_CHEEK: Int = 6
        /**
         * Codes 7 to 12 come in opposite pairs: backward and forward, up and down, left and right.
         */
        @JvmStatic
        val ST_PHASE_STATUS_POSITION_BACKWARD: Int = 7
        @JvmStatic
        val ST_PHASE_STATUS_POSITION_FORWARD: Int = 8
        @JvmStatic
        val ST_PHASE_STATUS_POSITION_UP: Int = 9
        @JvmStatic
        val ST_PHASE_STATUS_POSITION_DOWN: Int = 10
        @JvmStatic
        val ST_PHASE_STATUS_POSITION_LEFT: Int = 11
        @JvmStatic
        val ST_PHASE_STATUS_POSITION_RIGHT: Int = 12
        @JvmStatic
        val ST_PHASE_STATUS_HEADPOSE_ANGLE_FAIL: Int = 13
        @JvmStatic
        val ST_PHASE_STATUS_OVER_DARK: Int = 14
        @JvmStatic
        val ST_PHASE_STATUS_OVER_GLARE: Int = 15
        @JvmStatic
        val ST_PHASE_STATUS_TOO_BLUR: Int = 16
        @JvmStatic
        val ST_PHASE_STATUS_EYE_CLOSE: Int = 17
        @JvmStatic
        val ST_PHASE_STATUS_MOUTH_OPEN: Int = 18
        @JvmStatic
        val ST_PHASE_STATUS_MULTIPLE_FACE: Int = 19

        /**
         * Runs once, before any status value can be read.
         */
        init {
            System.loadLibrary("ssid_liveness_jni")
        }
    }
}
