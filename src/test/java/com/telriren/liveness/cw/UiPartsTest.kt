/*
 * Tests the finder widget, the progress dialog and the screens' language under Robolectric. The
 * finder tests measure, lay out and draw the views by hand, because nothing attaches them to a
 * window. The language test starts the ready screen after a TDLiveness.init whose option names a
 * language other than the device's.
 */
package com.telriren.liveness.cw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import com.telriren.liveness.cw.api.TDLiveness
import com.telriren.liveness.cw.api.ui.TDLivenessReadyActivity
import com.telriren.liveness.cw.st.widget.finder.FaceFinderView
import com.telriren.liveness.cw.st.widget.finder.childs.DotCircularProgressView
import com.telriren.liveness.cw.st.widget.finder.childs.VerifyView
import com.telriren.liveness.cw.widget.dialog.ProgressDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedMessageQueue
import java.time.Duration

/** The finder widget, the progress dialog and the screens' language. */
@RunWith(RobolectricTestRunner::class)
class UiPartsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun finderGivesTheHoleInCameraCoordinatesAndShowsVerifying() {
        val finder = FaceFinderView(app)
        // An exact 600 x 800 measure and layout, followed by a draw, give the finder its size and
        // hole before the hole is read.
        finder.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        finder.layout(0, 0, 600, 800)
        finder.draw(Canvas(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)))
        // The overlay's hole is (68, 168, 532, 632); the preview sits at (26, 26), 548 x 748, and
        // shows the 480 x 640 upright frame.
        assertEquals(Rect(36, 121, 443, 518), finder.getHollowedOutRect())
        // After the hole come the finder's other calls: colour, progress, the posting view, and
        // the switch to verifying. Verifying hides the progress ring but keeps its space, and
        // shows the verify view and the result preview.
        finder.changeColor(Color.RED)
        finder.setProgress(50)
        finder.setPostingViewVisibility(View.GONE)
        assertEquals(View.GONE, finder.findViewById<View>(R.id.postingView)!!.visibility)
        finder.verifying()
        assertEquals(View.VISIBLE, finder.findViewById<View>(R.id.verifyView)!!.visibility)
        assertEquals(View.INVISIBLE, finder.findViewById<View>(R.id.dotCircularProgressView)!!.visibility)
        assertEquals(View.VISIBLE, finder.findViewById<View>(R.id.resultPreview)!!.visibility)
    }

    /**
     * Native graphics mode draws real pixels into the bitmap, which the colour checks below read
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun finderRingsKeepTheirOwnColourRedrawAndAnimation() {
        val looper = shadowOf(Looper.getMainLooper())
        // Running the looper first empties the queue, so the count taken below reflects only what
        // the draws post.
        looper.idle()
        val queue = Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue)
        val verify = VerifyView(app)
        verify.layout(0, 0, 300, 300)
        // Red is the only colour set here, so any pixel greener than it is red would have come
        // from some other colour.
        verify.setMaskPathColor(Color.RED)
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        val pending = queue.internalGetSize()
        repeat(3) { verify.draw(Canvas(bitmap)) }
        // Each draw replaces the pending redraw, so three draws leave one.
        assertEquals(pending + 1, queue.internalGetSize())
        val pixels = IntArray(300 * 300).also { bitmap.getPixels(it, 0, 300, 0, 0, 300, 300) }
        assertTrue(pixels.any { Color.red(it) > 200 && Color.alpha(it) > 200 })
        assertFalse(pixels.any { Color.green(it) > Color.red(it) })

        // Each progress view animates on its own: a second one does not cut the first short.
        var ended = false
        DotCircularProgressView(app).setProgress(100, object : DotCircularProgressView.OnProgressAnimatorListener {
            override fun onAnimatorEnd() { ended = true }
        })
        // A second view animating at the same time must not end or cancel the first. The first
        // reports its end only after the looper has run for a second.
        DotCircularProgressView(app).setProgress(50)
        assertFalse(ended)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(ended)
    }

    @Test
    fun progressDialogShowsItsMessageOrTheDefault() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        for ((message, shown) in listOf("Checking" to "Checking", null to "Loading…")) {
            val dialog = ProgressDialogFragment.newInstance(message)
            dialog.show(activity.supportFragmentManager, "ProgressDialog")
            // Idling runs the fragment transaction, which creates the dialog's views; mTxtMessage
            // exists only after that.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(shown, dialog.mTxtMessage!!.text.toString())
            dialog.dismiss()
        }
    }

    @Test
    @Config(qualifiers = "en")
    fun languageOptionPicksTheScreensLocale() {
        // The device qualifiers say English and the option says French, so the screen's
        // configuration must follow the option.
        TDLiveness.init(app, TDLiveness.Option("partner", "key", "http://localhost:1", "fr", 1000), object : TDLiveness.Callback {
            override fun onSuccess(result: String) {}
            override fun onError(code: String, message: String?) {}
        })
        val activity = Robolectric.buildActivity(TDLivenessReadyActivity::class.java).setup().get()
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        assertEquals("Start", activity.findViewById<TextView>(R.id.td_tv_start)!!.text.toString())
    }
}
