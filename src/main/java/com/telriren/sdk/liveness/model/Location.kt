package com.telriren.sdk.liveness.model

import android.graphics.Point
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

/**
 * The four edges are plain mutable fields; width, height, area, center() and toRect() are all
 * computed natively from them.
 */
data class Location(var left: Int, var top: Int, var right: Int, var bottom: Int) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Location> {
        init {
            System.loadLibrary("libssid_liveness_jni.so")
        }

        override fun createFromParcel(parcel: Parcel): Location {
            // Reads left, top, right, bottom in that order, so the native writeToParcel must write
            // them in the same order.
            return Location(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }

    val width: Int
        external get

    val height: Int
        external get

    val area: Int
        external get

    external fun center(): Point

    external fun toRect(): Rect

    override fun describeContents() = 0

    external override fun writeToParcel(dest: Parcel, flags: Int)
}
