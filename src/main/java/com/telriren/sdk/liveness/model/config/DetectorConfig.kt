package com.telriren.sdk.liveness.model.config

import android.os.Parcel
import android.os.Parcelable

data class DetectorConfig(var licenseContent: String, var modelsConfig: ModelsConfig) :
    AbsLoadLLVM(),
    Parcelable, IConfig {

    companion object CREATOR : Parcelable.Creator<DetectorConfig> {
        init {
            System.loadLibrary("libssid_liveness_jni.so")
        }

        override fun createFromParcel(parcel: Parcel): DetectorConfig {
            val licenseContent = parcel.readString()!!
            // The nested ModelsConfig is read inline from the same parcel right after the license
            // string, so the writer must emit its fields in place, without a Parcelable header.
            val modelsConfig = ModelsConfig.CREATOR.createFromParcel(parcel)
            return DetectorConfig(licenseContent, modelsConfig)
        }

        override fun newArray(size: Int): Array<DetectorConfig?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * 判断参数是否有效，无效时最好指出具体原因
     */
    external override fun check(): Boolean

    override fun describeContents() = 0

    external override fun writeToParcel(dest: Parcel?, flags: Int)
}
