/*
 * Checks the SDK's helpers one by one under Robolectric, with a fresh Backend and a
 * TDLiveness.init with no language before each test. It covers ApiClient and HttpHelper against
 * the Backend, and PermissionHelper with an activity. Screen brightness, thread switching,
 * DebugLog and ReflectHelper are checked together in one test.
 */
package com.telriren.liveness.cw

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.provider.Settings
import com.telriren.liveness.cw.api.TDLiveness
import com.telriren.liveness.cw.api.reflect.DebugLog
import com.telriren.liveness.cw.api.reflect.ReflectHelper
import com.telriren.liveness.cw.st.http.ApiClient
import com.telriren.liveness.cw.st.http.HttpHelper
import com.telriren.liveness.cw.st.thread.PermissionHelper
import com.telriren.liveness.cw.st.thread.ThreadHelper
import com.telriren.liveness.cw.utils.ScreenBrightnessHelper
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowLog
import stubs.Backend
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun setUp() {
        backend = Backend()
        TDLiveness.init(app, TDLiveness.Option("partner", "key", backend.url(), null, 5000), object : TDLiveness.Callback {
            override fun onSuccess(result: String) {}
            override fun onError(code: String, message: String?) {}
        })
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun multipartUploadReachesTheBackendIntactAndItsAnswerTheCallback() {
        val answers = LinkedBlockingQueue<String>()
        // The body is sent as given, newline included, and the assertion below finds it unchanged
        // in what the Backend recorded.
        ApiClient.postMultipart(backend.url() + Backend.CONFIG, "partner", "app", "seq", "publicKey=00ff\nmodel=x".toByteArray(),
            object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) { answers.add("success $response") }
                override fun onError(error: String) { answers.add("error $error") }
            })
        // The status is read under a hidden name: every answer takes the error path.
        assertEquals("error null0", answers.poll(10, TimeUnit.SECONDS))
        // The received list is the failure message, so a mismatch shows what actually arrived.
        assertTrue(backend.received().toString(), backend.received()[0].contains("=publicKey=00ff\nmodel=x}"))
    }

    @Test
    fun jsonPostGivesStatusAndBodyAndAFailedConnectionGives500() {
        // postJson returns a JSON text whose code is the HTTP status and whose result is the
        // response body as a string. The Backend refuses this licence request with 403.
        val refused = JSONObject(HttpHelper.postJson(backend.url() + Backend.LICENSE, "{}", 5000))
        assertEquals(403, refused.getInt("code"))
        assertEquals("licence refused", JSONObject(refused.getString("result")).getString("message"))
        // With the Backend stopped the connection fails, and postMultipart reports it as code 500
        // rather than throwing.
        backend.stop()
        assertEquals(500, JSONObject(HttpHelper.postMultipart(backend.url() + Backend.LICENSE, mapOf(), 2000)).getInt("code"))
    }

    @Test
    fun permissionHelperReportsGrantAndDenialForItsOwnRequest() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val seen = mutableListOf<String>()
        val helper = PermissionHelper(activity, object : PermissionHelper.PermissionCallback {
            override fun onPermissionSuccess(requestCode: Int) { seen.add("granted $requestCode") }
            override fun onPermissionFail(requestCode: Int) { seen.add("denied $requestCode") }
        })
        helper.requestPermissions(arrayOf(Manifest.permission.CAMERA), 7)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // A result for another request code is ignored.
        helper.onRequestPermissionsResult(8, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        helper.onRequestPermissionsResult(7, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        // An interrupted request comes back with no results at all.
        helper.onRequestPermissionsResult(7, arrayOf(), intArrayOf())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the permission already held, the grant is reported at once, with no result callback
        // needed.
        helper.requestPermissions(arrayOf(Manifest.permission.CAMERA), 9)
        assertEquals(listOf("denied 7", "denied 7", "granted 9"), seen)
    }

    @Test
    fun brightnessThreadsLogAndReflection() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The system brightness is 51 of 255. bind raises the window to 200 of 255, and unbind
        // restores the system value.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        val brightness = ScreenBrightnessHelper()
        brightness.bind(activity)
        assertEquals(200 / 255f, activity.window.attributes.screenBrightness)
        brightness.unbind()
        assertEquals(51 / 255f, activity.window.attributes.screenBrightness)

        val threads = LinkedBlockingQueue<Boolean>()
        // runInBackground runs off the main thread, so its answer is waited for. runOnMain posts
        // to the main looper, which must be idled before that answer exists.
        ThreadHelper.runInBackground { threads.add(Looper.myLooper() == Looper.getMainLooper()) }
        assertEquals(false, threads.poll(5, TimeUnit.SECONDS))
        ThreadHelper.runOnMain { threads.add(Looper.myLooper() == Looper.getMainLooper()) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, threads.poll())

        DebugLog.enable = true
        // 7000 characters are logged as pieces of 3000, 3000 and 1000. Once disabled, nothing is
        // logged, so the tag holds exactly three entries.
        DebugLog.log("tag", "x".repeat(7000))
        DebugLog.enable = false
        DebugLog.log("tag", "quiet")
        assertEquals(listOf(3000, 3000, 1000), ShadowLog.getLogsForTag("tag").map { it.msg.length })

        assertEquals("", ReflectHelper.fetchSdkValue(app))
    }
}
