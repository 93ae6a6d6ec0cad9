/*
 * Carries one camera frame's raw bytes with its height, width, pixel format and orientation as a
 * Parcelable value.
 */
package com.telriren.liveness.cw.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
@Suppress("ArrayInDataClass")
data class STImage(
    val data: ByteArray,
    val height: Int,
    val width: Int,
    val format: Int,
    val orientation: Int
): Parcelable
