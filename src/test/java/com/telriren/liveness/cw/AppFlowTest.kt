/*
 * Drives TDLiveness and the two screens under Robolectric, against a fresh Backend for each test.
 * setUp registers a front camera and calls TDLiveness.init with a callback that records each
 * outcome as "success ..." or "error <code>". Tests call the liveness screen's listener and
 * permission methods directly to reach each path. The camera permission is held only where a test
 * grants it, so otherwise the screen starts by asking for it.
 */
package com.telriren.liveness.cw

import android.Manifest
import android.hardware.Camera
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.telriren.liveness.cw.api.TDLiveness
import com.telriren.liveness.cw.api.ui.TDLivenessReadyActivity
import com.telriren.liveness.cw.st.base.BaseLivenessActivity
import com.telriren.liveness.cw.st.http.ApiClient
import com.telriren.liveness.cw.st.http.RequestExecutor
import com.telriren.liveness.cw.st.widget.camera.SenseCamera
import com.telriren.liveness.cw.st.module.LivenessActivity
import com.telriren.sdk.liveness.OnlineCallback
import com.telriren.sdk.liveness.constants.STColor
import com.telriren.sdk.liveness.constants.STFaceStatus
import com.telriren.sdk.liveness.constants.STLivenessStage
import com.telriren.sdk.liveness.constants.STMotion
import com.telriren.sdk.liveness.model.STResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import stubs.Backend
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The app's side: TDLiveness, the ready screen and the liveness screen up to the licence. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A blocking queue, so next can wait for an outcome that arrives later or from another thread.
     */
    private val outcomes = LinkedBlockingQueue<String>()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Backend()
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        TDLiveness.init(app, TDLiveness.Option("partner", "licence-key", backend.url(), "en", 5000), object : TDLiveness.Callback {
            override fun onSuccess(result: String) { outcomes.add("success $result") }
            override fun onError(code: String, message: String?) { outcomes.add("error $code") }
        })
    }

    @After
    fun tearDown() {
        backend.stop()
        ShadowCamera.clearCameraInfo()
    }

    /**
     * Built with no intent and taken through create, start and resume, so the screen has already
     * asked for the permission or, when it is held, sent the licence request.
     */
    private fun liveness(): ActivityController<LivenessActivity> =
        Robolectric.buildActivity(LivenessActivity::class.java).setup()

    private fun next(): String? {
        // Returns null after ten seconds with no outcome, which fails the caller's assertEquals.
        // Idling afterwards runs a finish posted alongside the outcome, before isFinishing is
        // checked.
        val outcome = outcomes.poll(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        return outcome
    }

    @Test
    fun startOpensReadyScreenWhichForwards() {
        TDLiveness.start(app)
        // Robolectric records the started activity instead of launching it, so the intent is read
        // back from the application.
        val ready = shadowOf(app).nextStartedActivity
        assertEquals(TDLivenessReadyActivity::class.java.name, ready.component!!.className)
        val activity = Robolectric.buildActivity(TDLivenessReadyActivity::class.java, ready).setup().get()
        // Setting up the ready screen is enough for it to start the liveness screen and finish
        // itself.
        assertEquals(LivenessActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedPermissionReports20710AndCloses() {
        val activity = liveness().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals("error 20710", next())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedPermissionRequestsTheLicenceWhichEndsInItsErrorPath() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = liveness().get()
        // The answer's status is read under a hidden name, so no answer counts as success.
        assertEquals("error 60001", next())
        // The first request the Backend saw is the licence call, with the key from setUp in its
        // body.
        assertTrue(backend.received()[0].startsWith(Backend.LICENSE + " license=licence-key"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnEitherScreenCancels() {
        val activity = liveness().get()
        activity.onBackPressed()
        assertEquals("error 20712", next())
        assertTrue(activity.isFinishing)
        // A ready screen built without an intent. Back there cancels with its own code, which
        // differs from the liveness screen's.
        Robolectric.buildActivity(TDLivenessReadyActivity::class.java).setup().get().onBackPressed()
        assertEquals("error 20711", next())
    }

    @Test
    fun detectorInitFailureIsMappedAndTimeoutsReport20703() {
        val activity = liveness().get()
        // Detector init codes are mapped to the SDK's own: 6005 reaches the app as 26105.
        activity.onInit(STResult(6005, "load license failed", ""))
        assertEquals("error 26105", next())
        assertTrue(activity.isFinishing)
        // A second screen is needed because the first is finishing. A detection result of 3001
        // reaches the app as 20703.
        liveness().get().onResult(STResult(3001, "ready time out", "biz"))
        assertEquals("error 20703", next())
    }

    @Test
    fun listenerCallsDriveHintsStagesColoursAndVerifying() {
        val activity = liveness().get()
        val text = { id: Int -> activity.findViewById<TextView>(id)!!.text.toString() }
        activity.onUpdateQualityStatus(STFaceStatus.ST_PHASE_STATUS_NOT_FOUND)
        assertEquals("Put your face inside the frame", text(R.id.hint))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.postingView)!!.visibility)
        activity.onUpdateQualityStatus(STFaceStatus.ST_PHASE_STATUS_POSITION_BACKWARD)
        assertEquals("Move closer", text(R.id.hint))
        activity.onUpdateStage(STLivenessStage.NOD(STMotion.NOD, intArrayOf(STMotion.BLINK, STMotion.NOD)))
        assertEquals("Nod your head", text(R.id.stage))
        // A colour stage switches the stage text and shows the finished-motions text. It also
        // paints both the container and the status bar in the stage's colour.
        activity.onUpdateStage(STLivenessStage.COLOR(STColor.BLUE, 0, intArrayOf(STColor.BLUE)))
        assertEquals("Keep still", text(R.id.stage))
        assertEquals("Motions done", text(R.id.stageLayer))
        assertEquals(STColor.BLUE, (activity.findViewById<View>(R.id.container)!!.background as ColorDrawable).color)
        assertEquals(STColor.BLUE, activity.window.statusBarColor)
        activity.onResult(STResult(0, "ok", "biz"))
        // The switch to verifying is run by the main looper, so the looper is advanced one second
        // before the view is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.verifyView)!!.visibility)
        assertTrue(outcomes.isEmpty())
    }

    @Test
    fun configAndFraudUploadsReachTheBackendAndEndInTheirErrorPaths() {
        val activity = liveness().get()
        val callback = object : OnlineCallback {
            override fun call(data: ByteArray?) { outcomes.add("online") }
        }
        // Command 1 goes to the Backend's config path and command 2 to its fraud path. Each answer
        // ends in its own error code, and the screen closes.
        activity.uploadData(1, "publicKey=00".toByteArray(), callback)
        assertEquals("error 60003", next())
        activity.uploadData(2, "businessId=biz\nstageFrames=3".toByteArray(), callback)
        assertEquals("error 60002", next())
        // substringBefore(" ") keeps the path of each recorded request, and the list order shows
        // that both uploads were sent in turn.
        assertEquals(listOf(Backend.CONFIG, Backend.FRAUD), backend.received().map { it.substringBefore(" ") })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pausingFreesTheCameraAndResumingOpensItAgain() {
        val controller = liveness()
        // Reads the private fields through reflection on every call, because release clears the
        // field and resume puts a new camera in it.
        val camera = {
            val sense = BaseLivenessActivity::class.java.getDeclaredField("mSenseCamera").apply { isAccessible = true }.get(controller.get())
            SenseCamera::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(sense) as Camera
        }
        val opened = camera()
        controller.pause()
        assertTrue(shadowOf(opened).isReleased)
        controller.resume()
        assertFalse(shadowOf(camera()).isReleased)
    }

    @Test
    fun unreadableUploadAnswersReportAndClose() {
        // No backend answer reaches onSuccess (hidden status name), so the screen's own callback
        // is taken from the queued request and given the answer.
        val executor = RequestExecutor::class.java.getDeclaredField("executor").apply { isAccessible = true }
        val saved = executor.get(null)
        val tasks = mutableListOf<Runnable>()
        // A one-thread pool whose submit keeps the task and never runs it. No request is sent, and
        // the test can run the task's callback itself.
        executor.set(null, object : ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue()) {
            override fun submit(task: Runnable): Future<*> = CompletableFuture.completedFuture(tasks.add(task))
        })
        try {
            for ((cmd, error) in listOf(1 to "error 60003", 2 to "error 60002")) {
                val activity = liveness().get()
                activity.uploadData(cmd, ByteArray(0), object : OnlineCallback {
                    override fun call(data: ByteArray?) { outcomes.add("online") }
                })
                // The queued task's private callback field is the screen's own
                // ApiClient.ApiCallback. An answer that is not JSON must still report an error and
                // close the screen.
                val task = tasks.removeAt(0)
                (task.javaClass.getDeclaredField("callback").apply { isAccessible = true }.get(task) as ApiClient.ApiCallback).onSuccess("not json")
                assertEquals(error, next())
                assertTrue(activity.isFinishing)
            }
        } finally {
            // Puts the real executor back, because the field is static and later tests rely on it.
            executor.set(null, saved)
        }
    }
}
