/*
 * Holds an integer rectangle that can travel through an Android Parcel or become a graphics Rect.
 * Its creator loads the ssid_liveness_jni native library on class initialization and rebuilds
 * instances from four ints read in the order writeToParcel writes them: left, top, right, bottom.
 */
package com.telriren.sdk.liveness.model

import android.graphics.Point
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

/**
 * The four edges are plain mutable fields; width, height, area, center() and toRect() are all
 * computed from them.
 */
data class Location(var left: Int, var top: Int, var right: Int, var bottom: Int) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Location> {
        init {
            System.loadLibrary("ssid_liveness_jni")
        }

        override fun createFromParcel(parcel: Parcel): Location {
            return Location(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }

    val width: Int
        get() = right - left

    val height: Int
        get() = bottom - top

    val area: Int
        get() = width * height

    /**
     * Integer division truncates, so edges 1 and 4 give a center coordinate of 2.
     */
    fun center(): Point = Point((left + right) / 2, (top + bottom) / 2)

    fun toRect(): Rect = Rect(left, top, right, bottom)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(left)
        dest.writeInt(top)
        dest.writeInt(right)
        dest.writeInt(bottom)
    }
}
