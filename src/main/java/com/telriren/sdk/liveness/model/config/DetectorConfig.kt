/*
 * Pairs license text with a ModelsConfig, checks both, and carries them through a Parcel.
 * Extending AbsLoadLLVM means constructing it first runs STLiveness.loadLLVM(). The parcel holds
 * the license string followed directly by the ModelsConfig fields, so createFromParcel and
 * writeToParcel must keep that order.
 */
package com.telriren.sdk.liveness.model.config

import android.os.Parcel
import android.os.Parcelable
import com.telriren.sdk.liveness.constants.STResultCode
import com.telriren.sdk.liveness.model.STException

data class DetectorConfig(var licenseContent: String, var modelsConfig: ModelsConfig) :
    AbsLoadLLVM(),
    Parcelable, IConfig {

    companion object CREATOR : Parcelable.Creator<DetectorConfig> {
        init {
            System.loadLibrary("ssid_liveness_jni")
        }

        override fun createFromParcel(parcel: Parcel): DetectorConfig {
            val licenseContent = parcel.readString()!!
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
    override fun check(): Boolean {
        // An empty license throws with LICENSE_NOT_FOUND before any model file is checked.
        if (licenseContent.isEmpty()) {
            throw STException("license content is empty", STResultCode.LICENSE_NOT_FOUND)
        }
        return modelsConfig.check()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // A null destination writes nothing.
        dest ?: return
        dest.writeString(licenseContent)
        modelsConfig.writeToParcel(dest, flags)
    }
}
