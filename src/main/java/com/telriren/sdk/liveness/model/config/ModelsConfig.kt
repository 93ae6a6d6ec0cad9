/*
 * Holds six model file paths, verifies that each one names an existing regular file, and carries
 * them through a Parcel. Extending AbsLoadLLVM means constructing it first runs
 * STLiveness.loadLLVM(), and its creator also loads the ssid_liveness_jni native library.
 * DetectorConfig writes these six strings right after its license string, so their order here
 * fixes the tail of that parcel layout.
 */
package com.telriren.sdk.liveness.model.config

import android.os.Parcel
import android.os.Parcelable
import com.telriren.sdk.liveness.constants.STResultCode
import com.telriren.sdk.liveness.model.STException
import java.io.File

data class ModelsConfig(
    val hunterModelPath: String,
    val augustModelPath: String,
    val alignModelPath: String,
    val headPoseModelPath: String,
    val pageantModelPath: String,
    val eyeStateModelPath: String
) : AbsLoadLLVM(), Parcelable,
    IConfig {

    companion object CREATOR : Parcelable.Creator<ModelsConfig> {
        init {
            System.loadLibrary("ssid_liveness_jni")
        }

        override fun createFromParcel(parcel: Parcel): ModelsConfig {

            val faceDetectorModelPath = parcel.readString()!!
            val faceTrackerModelPath = parcel.readString()!!
            val alignModelPath = parcel.readString()!!
            val headPoseModelPath = parcel.readString()!!
            val pageantModelPath = parcel.readString()!!
            val eyeStateModelPath = parcel.readString()!!
            // Arguments are positional, so the six strings land in constructor order regardless of
            // the local names; reordering either side breaks round trips.
            return ModelsConfig(
                faceDetectorModelPath,
                faceTrackerModelPath,
                alignModelPath,
                headPoseModelPath,
                pageantModelPath,
                eyeStateModelPath
            )
        }

        override fun newArray(size: Int): Array<ModelsConfig?> {
            return arrayOfNulls(size)
        }
    }

    override fun check(): Boolean {
        // Paths are checked in declaration order and only the first failing one is reported; a
        // directory also fails File.isFile.
        listOf(hunterModelPath, augustModelPath, alignModelPath, headPoseModelPath, pageantModelPath, eyeStateModelPath)
            .firstOrNull { !File(it).isFile }
            ?.let { throw STException("model file not found: $it", STResultCode.INVALID_INPUT_DATA) }
        return true
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(hunterModelPath)
        dest.writeString(augustModelPath)
        dest.writeString(alignModelPath)
        dest.writeString(headPoseModelPath)
        dest.writeString(pageantModelPath)
        dest.writeString(eyeStateModelPath)
    }
}
