package com.telriren.liveness.cw

import android.Manifest
import android.hardware.Camera
import android.os.Looper
import com.telriren.liveness.cw.api.TDLiveness
import com.telriren.liveness.cw.api.ui.TDLivenessReadyActivity
import com.telriren.liveness.cw.st.module.LivenessActivity
import com.telriren.sdk.liveness.model.STResult
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app's side: TDLiveness, the ready screen and the liveness screen up to the licence. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    private val app = RuntimeEnvironment.getApplication()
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

    private fun liveness(): ActivityController<LivenessActivity> =
        Robolectric.buildActivity(LivenessActivity::class.java).setup()

    private fun next(): String? {
        val outcome = outcomes.poll(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        return outcome
    }

    @Test
    fun startOpensReadyScreenWhichForwards() {
        TDLiveness.start(app)
        val ready = shadowOf(app).nextStartedActivity
        assertEquals(TDLivenessReadyActivity::class.java.name, ready.component!!.className)
        val activity = Robolectric.buildActivity(TDLivenessReadyActivity::class.java, ready).setup().get()
        assertEquals(LivenessActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedPermissionReports20710AndCloses() {
        val activity = liveness().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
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
        assertTrue(backend.received()[0].startsWith(Backend.LICENSE + " license=licence-key"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnEitherScreenCancels() {
        val activity = liveness().get()
        activity.onBackPressed()
        assertEquals("error 20712", next())
        assertTrue(activity.isFinishing)
        Robolectric.buildActivity(TDLivenessReadyActivity::class.java).setup().get().onBackPressed()
        assertEquals("error 20711", next())
    }

    @Test
    fun detectorInitFailureIsMappedAndTimeoutsReport20703() {
        val activity = liveness().get()
        activity.onInit(STResult(6005, "load license failed", ""))
        assertEquals("error 26105", next())
        assertTrue(activity.isFinishing)
        liveness().get().onResult(STResult(3001, "ready time out", "biz"))
        assertEquals("error 20703", next())
    }
}
