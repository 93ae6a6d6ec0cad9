/*
 * Raises the activity window's brightness while bound and reapplies the recorded system setting on
 * unbind, so bind must come first.
 */
package com.telriren.liveness.cw.utils

import android.app.Activity
import android.provider.Settings

class ScreenBrightnessHelper {

    private var mScreenBrightness: Int = 0

    private var mActivity: Activity? = null

    fun bind(activity: Activity?) {
        mActivity = activity
        mScreenBrightness = getScreenBrightness()
        setScreenBrightness(DEFAULT_BRIGHTNESS)
    }

    fun unbind() {
        setScreenBrightness(mScreenBrightness)
        mActivity = null
    }

    private fun getScreenBrightness(): Int {
        mActivity?.run {
            return Settings.System.getInt(this.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 0x7D)
        }
        return 0
    }

    private fun setScreenBrightness(brightnessValue: Int) {
        mActivity?.run {
            val window = this.window
            val lp = window.attributes
            // Window brightness runs from 0 to 1, so the 0 to 255 value is scaled: the default 200
            // becomes about 0.78.
            lp.screenBrightness = brightnessValue / 255f
            window.attributes = lp
        }
    }


    companion object {
        private const val DEFAULT_BRIGHTNESS = 200
    }
}
