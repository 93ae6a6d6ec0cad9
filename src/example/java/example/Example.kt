/*
 * Runs the whole SDK inside one Robolectric test, the way an app would. It sets up a front camera,
 * the camera permission and the Backend, then starts the flow with TDLiveness.init and start.
 * Robolectric records started activities instead of launching them, so the test builds the ready
 * screen and then the liveness screen by hand, and waits with settle for the outcome. The second
 * half calls STLiveness directly with six model files copied out of the assets, and prints what
 * its onInit delivers.
 */
package example

import android.Manifest
import android.hardware.Camera
import android.os.Looper
import com.telriren.liveness.cw.api.TDLiveness
import com.telriren.liveness.cw.api.ui.TDLivenessReadyActivity
import com.telriren.liveness.cw.st.module.LivenessActivity
import com.telriren.liveness.cw.utils.FileUtil
import com.telriren.sdk.liveness.OnLivenessListener
import com.telriren.sdk.liveness.OnlineCallback
import com.telriren.sdk.liveness.STLiveness
import com.telriren.sdk.liveness.constants.STLivenessStage
import com.telriren.sdk.liveness.model.Location
import com.telriren.sdk.liveness.model.STResult
import com.telriren.sdk.liveness.model.config.DetectorConfig
import com.telriren.sdk.liveness.model.config.ModelsConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import stubs.Backend
import stubs.DeviceKeyStore

/**
 * The example (mvn -Pexample test): plays an app and its device. It starts the backend stand-in,
 * gives Robolectric a front camera and the camera permission, starts the SDK through TDLiveness,
 * and prints what reaches the app and what the backend received; then it calls STLiveness as a
 * library caller would and prints onInit's answer.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls done while running the main looper's queued work every 10 ms, for at most 15 seconds.
     * On timeout it returns quietly, so the prints show whatever state was reached. The last idle
     * runs work posted in the same moment that done turned true.
     */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        val backend = Backend()
        println("backend stand-in at ${backend.url()}")
        // Registers a front camera under id 1, which is the value of CAMERA_FACING_FRONT that
        // SenseCamera's builder passes to Camera.open by default.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        // Granted before the liveness screen is built, so that screen goes on to the licence
        // request instead of asking for the permission and taking the denial path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        DeviceKeyStore.install()

        // Every access locks the list, so outcomes added from whatever thread delivers them are
        // seen by settle on the test thread.
        val outcomes = mutableListOf<String>()
        TDLiveness.init(app, TDLiveness.Option("partner-001", "licence-key-001", backend.url(), "en", 5000),
            object : TDLiveness.Callback {
                override fun onSuccess(result: String) { synchronized(outcomes) { outcomes.add("onSuccess: $result") } }
                override fun onError(code: String, message: String?) { synchronized(outcomes) { outcomes.add("onError: $code $message") } }
            })
        TDLiveness.start(app)
        // start only records its intent on the application. Building the ready screen from that
        // intent and running setup makes it forward to the next screen.
        val ready = Robolectric.buildActivity(TDLivenessReadyActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val next = shadowOf(ready).nextStartedActivity
        println("ready screen forwarded to ${next.component!!.shortClassName}")
        val liveness = Robolectric.buildActivity(LivenessActivity::class.java, next).setup().get()
        // Waits for both an outcome and a finishing screen, so the prints below see the end state
        // of both rather than whichever came first.
        settle { synchronized(outcomes) { outcomes.isNotEmpty() } && liveness.isFinishing }
        println("the app's callback received: $outcomes")
        println("the liveness screen closed: ${liveness.isFinishing}")
        println("the backend received: ${backend.received()}")
        backend.stop()
        ShadowCamera.clearCameraInfo()

        // The six models are copied in the order ModelsConfig takes its arguments, and models
        // holds their absolute paths in that same order.
        val dir = app.cacheDir.absolutePath + "/models/"
        val models = listOf("KM_Hunter_LargeFace_Gray_ppl_9.6.4_half_compression_v2_origin.model",
            "KM_August_Face_Gray_PPL_2.6.3_half_compression_v2_origin.model", "KM_Align_occlusion_106_1.19.6.model",
            "KM_Headpose_106_ppl_2.3.0_half_compression_v2_origin.model",
            "KM_Pageant_88id_Fcfp32_ppl_1.0.7_half_compression_v2_origin.model",
            "KM_eyestate_ppl_3.6.1_half_compression_v2_origin.model").map { FileUtil.copyAssetsToFile(app, it, dir) }
        var init: STResult? = null
        val detector = STLiveness()
        detector.init(app, DetectorConfig("licence-key-001", ModelsConfig(models[0], models[1], models[2], models[3], models[4], models[5])),
            object : OnLivenessListener {
                override fun onInit(result: STResult) { init = result }
                override fun uploadData(cmd: Int, data: ByteArray, onlineCallback: OnlineCallback) {}
                override fun onUpdateFaceRect(faceRect: Array<Location>?) {}
                override fun onUpdateFaceCount(faceCount: Int) {}
                override fun onUpdateQualityStatus(faceStatus: Int) {}
                override fun onUpdateStage(stage: STLivenessStage) {}
                override fun onResult(result: STResult) {}
                override fun onOptionalServerResult(result: STResult) {}
            })
        settle { init != null }
        println("STLiveness ${STLiveness.version} onInit: $init")
        detector.destroy()
    }
}
