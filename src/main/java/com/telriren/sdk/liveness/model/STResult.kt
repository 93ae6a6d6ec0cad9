/*
 * Parcelable result holding a code, a message and a business id; its creator loads the
 * ssid_liveness_jni native library when initialized.
 */
package com.telriren.sdk.liveness.model

import android.os.Parcel
import android.os.Parcelable

data class STResult(var code: Int, var message: String, var businessId: String) : Parcelable {

    companion object CREATOR : Parcelable.Creator<STResult> {
        init {
            System.loadLibrary("ssid_liveness_jni")
        }

        override fun createFromParcel(parcel: Parcel): STResult {
            // Fields are read back in write order, and a null string in the parcel makes the !!
            // throw.
            return STResult(parcel.readInt(), parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<STResult?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeInt(code)
        dest?.writeString(message)
        dest?.writeString(businessId)
    }
}
