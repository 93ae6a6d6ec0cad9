/*
 * Colours an activity's status bar. The system-bar-background flag must be set for statusBarColor
 * to be drawn.
 */
package com.telriren.liveness.cw.widget.statusbar

import android.app.Activity
import android.view.WindowManager

object StatusBarCompat {
    @JvmStatic
    fun setStatusBarColor(activity: Activity, color: Int) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = color
    }
}
