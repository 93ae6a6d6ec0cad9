/*
 * Opens ResultActivity with a result passed through its own start method, or with no extra at all,
 * and checks what it shows. A pass shows the pass text and the business id. A failure shows its
 * text, code and message on separate lines.
 */
package com.telriren.liveness.cw

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.telriren.liveness.cw.st.module.ResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {

    private fun open(result: ResultActivity.Result?): ResultActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // ResultActivity.start only queues its intent on the calling activity. The intent is read
        // back here, so the result travels exactly as start packs it.
        val intent = if (result != null) {
            ResultActivity.start(caller, result)
            shadowOf(caller).nextStartedActivity
        } else {
            Intent(caller, ResultActivity::class.java)
        }
        return Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
    }

    @Test
    fun successShowsTextAndBusinessId() {
        val activity = open(ResultActivity.Result(0, "ok", "biz-1"))
        assertEquals("Verification passed", activity.findViewById<TextView>(R.id.resultMessage)!!.text.toString())
        assertEquals("biz-1", activity.findViewById<TextView>(R.id.businessID)!!.text.toString())
    }

    @Test
    fun failureShowsTextCodeAndMessage() {
        val activity = open(ResultActivity.Result(3010, "color time out", "biz-2"))
        // The failure message has three lines: the localized text for 3010, the code, then the
        // message given.
        assertEquals("Colour check timed out\n3010\ncolor time out",
            activity.findViewById<TextView>(R.id.resultMessage)!!.text.toString())
    }

    @Test
    fun noExtraStillClosesOnGoHome() {
        val activity = open(null)
        assertEquals("", activity.findViewById<TextView>(R.id.resultMessage)!!.text.toString())
        activity.findViewById<TextView>(R.id.goHome)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
