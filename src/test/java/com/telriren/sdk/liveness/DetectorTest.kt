/*
 * Drives STLiveness under Robolectric with model files copied from the test assets and a local
 * Backend HTTP server, and records every listener callback as a string so a test can compare the
 * exact order of events. Most tests go through behindGate: it runs init, waits for the single init
 * answer and clears it, writes 1 into LD's hd field by reflection, sets the target rect, and then
 * feeds 64 x 48 frames through input. Callbacks are posted to the main looper, so every assertion
 * follows settle or idleFor, which run the queued main-looper work.
 */
package com.telriren.sdk.liveness

import android.graphics.Rect
import android.os.Looper
import android.util.Base64
import com.telriren.liveness.cw.st.http.HttpHelper
import com.telriren.liveness.cw.st.http.RequestPart
import com.telriren.liveness.cw.utils.FileUtil
import com.telriren.sdk.liveness.constants.STColor
import com.telriren.sdk.liveness.constants.STLivenessStage
import com.telriren.sdk.liveness.constants.STMotion
import com.telriren.sdk.liveness.model.Location
import com.telriren.sdk.liveness.model.STResult
import com.telriren.sdk.liveness.model.config.DetectorConfig
import com.telriren.sdk.liveness.model.config.ModelsConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import stubs.DeviceKeyStore
import java.time.Duration
import java.util.Collections

/**
 * The detector as STLiveness joins it, with the engine's stand-in. Behind the licence, a test
 * gives LD the handle that a passed engine check would leave (hd), then starts a session.
 */
@RunWith(RobolectricTestRunner::class)
class DetectorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * add puts an "off main" prefix on any callback that does not arrive on the main looper, so
     * comparing exact lists also checks the thread. The list is synchronized because such a
     * callback could append from another thread.
     */
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val stages: MutableList<STLivenessStage> = Collections.synchronizedList(ArrayList())
    /**
     * Each test sets this to route uploadData to the backend. While it is null, as in most tests,
     * an upload is recorded but its OnlineCallback is never called.
     */
    private var upload: ((Int, ByteArray, OnlineCallback) -> Unit)? = null
    private val liveness = STLiveness()
    private lateinit var backend: Backend

    private val listener = object : OnLivenessListener {
        private fun add(event: String) {
            events.add(if (Looper.myLooper() == Looper.getMainLooper()) event else "off main: $event")
        }
        override fun onInit(result: STResult) = add("init ${result.code} ${result.message}")
        override fun uploadData(cmd: Int, data: ByteArray, onlineCallback: OnlineCallback) {
            add("upload $cmd")
            upload?.invoke(cmd, data, onlineCallback)
        }
        override fun onUpdateFaceRect(faceRect: Array<Location>?) = add("rect ${faceRect?.toList()}")
        override fun onUpdateFaceCount(faceCount: Int) = add("count $faceCount")
        override fun onUpdateQualityStatus(faceStatus: Int) = add("status $faceStatus")
        // The stage objects are kept as well as their names, so tests can read fields such as
        // currentMotion and index.
        override fun onUpdateStage(stage: STLivenessStage) {
            stages.add(stage)
            add("stage ${stage.javaClass.simpleName}")
        }
        override fun onResult(result: STResult) = add("result ${result.code} ${result.businessId}")
        override fun onOptionalServerResult(result: STResult) = add("server ${result.code} ${result.message}")
    }

    @Before
    fun setUp() {
        // install adds the provider only when none named AndroidKeyStore exists yet, so calling it
        // before every test adds it once. Each new Backend binds a fresh free port.
        DeviceKeyStore.install()
        backend = Backend()
    }

    @After
    fun tearDown() {
        liveness.destroy()
        backend.stop()
    }

    private fun config(licence: String = "licence"): DetectorConfig {
        // The six copied files fill ModelsConfig's six arguments in list order.
        val dir = app.cacheDir.absolutePath + "/models/"
        val paths = listOf("KM_Hunter_LargeFace_Gray_ppl_9.6.4_half_compression_v2_origin.model",
            "KM_August_Face_Gray_PPL_2.6.3_half_compression_v2_origin.model", "KM_Align_occlusion_106_1.19.6.model",
            "KM_Headpose_106_ppl_2.3.0_half_compression_v2_origin.model",
            "KM_Pageant_88id_Fcfp32_ppl_1.0.7_half_compression_v2_origin.model",
            "KM_eyestate_ppl_3.6.1_half_compression_v2_origin.model").map { FileUtil.copyAssetsToFile(app, it, dir) }
        return DetectorConfig(licence, ModelsConfig(paths[0], paths[1], paths[2], paths[3], paths[4], paths[5]))
    }

    /** Init (refused by the engine's licence check), then the handle a passed check would leave. */
    private fun behindGate(): LD {
        // settle waits for the one init callback, and clear drops it so the test sees only what
        // comes after.
        liveness.init(app, config(), listener)
        settle { events.isNotEmpty() }
        events.clear()
        // Reaches the private fields mLivenessDetector and hd by name. Renaming either field
        // breaks every behindGate test at run time, not at compile time.
        val ld = STLiveness::class.java.getDeclaredField("mLivenessDetector").apply { isAccessible = true }.get(liveness) as LD
        LD::class.java.getDeclaredField("hd").apply { isAccessible = true }.setLong(ld, 1L)
        // The target spans x 16..47 and y 12..35 of the 64 x 48 frame. inside lies wholly within
        // it, while Rect(2, 16, 12, 32) lies to its left.
        liveness.setTargetRect(Rect(16, 12, 48, 36))
        return ld
    }

    /** A 64 x 48 GRAY8 frame, dark but for the box. */
    private fun frame(box: Rect?, luma: Int = 200) = ByteArray(64 * 48).also { data ->
        if (box != null) for (y in box.top until box.bottom) for (x in box.left until box.right) data[y * 64 + x] = luma.toByte()
    }

    private fun input(box: Rect?) = liveness.input(frame(box), 0, 64, 48, 0)

    /**
     * Idles the main looper, then sleeps 5 ms to let work posted from other threads arrive, until
     * done() holds or 10 s of real time pass. It never fails on its own, so a timeout surfaces as
     * the assertion after it failing. The last idle runs anything posted just as done() became
     * true.
     */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Advances Robolectric's clock and runs the main-looper tasks that fall due, so timeouts are
     * tested without real waiting.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun post(path: String, data: ByteArray, callback: OnlineCallback) {
        // The answer's result field holds a second JSON text. Its Base64 secretData is decoded and
        // handed to callback.call.
        val answer = JSONObject(HttpHelper.postMultipart(backend.url() + path, mapOf("file" to RequestPart.ofBinary(data)), 5000))
        callback.call(Base64.decode(JSONObject(answer.getString("result")).getString("secretData"), Base64.NO_WRAP))
    }

    private val inside = Rect(24, 16, 40, 32)

    @Test
    fun initDeliversTheEngineAnswerOnTheMainThread() {
        liveness.init(app, config("some licence"), listener)
        settle { events.isNotEmpty() }
        // No "off main" prefix appears, so the answer arrived on the main looper.
        assertEquals(listOf("init 6005 load license failed"), events)
    }

    @Test
    fun configCheckRefusesAMissingModelFile() {
        val models = config().modelsConfig.copy(alignModelPath = "/nowhere/align.model")
        liveness.init(app, DetectorConfig("licence", models), listener)
        settle { events.isNotEmpty() }
        // The message is the one ModelsConfig.check throws for a missing file, so init reports
        // that check's failure as its answer.
        assertEquals(listOf("init 1040 model file not found: /nowhere/align.model"), events)
    }

    @Test
    fun framesGiveFaceRectCountAndQuality() {
        behindGate().noco("biz", 10_000, 5_000, intArrayOf(), 8_000, intArrayOf(STMotion.BLINK))
        input(inside)
        input(null)
        input(Rect(2, 16, 12, 32))
        // Frames may be handled away from the calling thread, so the test waits for all three
        // status events. Each frame gives count and then status, plus a rect only when a face is
        // counted.
        settle { events.count { it.startsWith("status") } >= 3 }
        assertEquals(listOf("count 1", "status 0", "rect [Location(left=24, top=16, right=40, bottom=32)]",
            "count 0", "status 1", "count 1", "status 11", "rect [Location(left=2, top=16, right=12, bottom=32)]"),
            events.filter { !it.startsWith("stage") })
    }

    @Test
    fun detectingFramesWalkMotionsAndColoursToTheResultAndTheServerVerdict() {
        // Only cmd 2 goes to the backend, to its fraud path. Other uploads are recorded but left
        // unanswered.
        upload = { cmd, data, callback -> if (cmd == 2) post(Backend.FRAUD, data, callback) }
        behindGate().noco("biz-7", 10_000, 5_000, intArrayOf(STColor.RED), 8_000, intArrayOf(STMotion.BLINK, STMotion.MOUTH))
        repeat(7) { input(inside) }
        settle { stages.size >= 3 }
        assertEquals(listOf("BLINK", "MOUTH", "COLOR"), stages.map { it.javaClass.simpleName })
        assertEquals(STMotion.MOUTH, (stages[1] as STLivenessStage.MOUTH).currentMotion)
        val color = stages[2] as STLivenessStage.COLOR
        assertEquals(listOf(STColor.RED, 0), listOf(color.currentColor, color.index))
        idleFor(500) // the colour is shown: the engine takes colour frames from now on
        repeat(3) { input(inside) }
        settle { events.any { it.startsWith("server") } }
        // Backend passes the verdict "code=0, message=pass" only when every stage it was told
        // about saw at least STAGE_FRAMES (3) frames.
        assertTrue(events.toString(), events.containsAll(listOf("result 0 biz-7", "upload 2", "server 0 pass")))
    }

    @Test
    fun configAnswerFromTheBackendStartsTheSession() {
        // Only cmd 1 is answered, by Backend's config path.
        upload = { cmd, data, callback -> if (cmd == 1) post(Backend.CONFIG, data, callback) }
        behindGate()
        liveness.start()
        settle { events.contains("upload 1") }
        assertTrue(backend.received()[0].contains("publicKey="))
        // Each check feeds one frame and then reports whether a stage has arrived. Frames
        // therefore keep coming until the session started by the backend's answer emits its first
        // stage.
        settle { false.also { input(inside) }.let { stages.isNotEmpty() } }
        val stage = stages[0] as STLivenessStage.BLINK
        assertEquals(listOf(STMotion.BLINK, STMotion.MOUTH), stage.motions.toList())
    }

    @Test
    fun readyMotionAndColourTimeoutsEndTheSession() {
        val ld = behindGate()
        ld.noco("biz", 1_000, 700, intArrayOf(STColor.GREEN), 800, intArrayOf(STMotion.NOD))
        // No frame is fed, so one idle second, matching noco's second argument of 1_000, ends the
        // session with 3001.
        idleFor(1_000)
        assertEquals(listOf("result 3001 biz"), events.filter { it.startsWith("result") })
        for ((motions, code) in listOf(intArrayOf(STMotion.NOD) to 3021, intArrayOf() to 3010)) {
            events.clear()
            stages.clear()
            // After reset the test waits for the "upload 1" that follows. That upload goes
            // unanswered because upload is null.
            ld.reset()
            settle { events.contains("upload 1") }
            // The second argument of 10_000 keeps the first limit from firing. Idling 1_200 ms
            // then passes both 700 and 800, which gives 3021 while a NOD is pending and 3010 with
            // no motions.
            ld.noco("biz", 10_000, 700, intArrayOf(STColor.GREEN), 800, motions)
            input(inside)
            settle { stages.isNotEmpty() }
            idleFor(1_200)
            assertEquals(listOf("result $code biz"), events.filter { it.startsWith("result") })
        }
    }

    @Test
    fun afterStopNothingIsReported() {
        behindGate().noco("biz", 1_000, 5_000, intArrayOf(), 8_000, intArrayOf(STMotion.BLINK))
        liveness.destroy()
        input(inside)
        // Two seconds exceeds noco's second argument of 1_000, yet no callback appears, not even a
        // timeout result.
        idleFor(2_000)
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun withoutAHandleFramesChangeNothing() {
        liveness.init(app, config(), listener)
        settle { events.isNotEmpty() }
        events.clear()
        val ld = STLiveness::class.java.getDeclaredField("mLivenessDetector").apply { isAccessible = true }.get(liveness) as LD
        ld.noco("biz", 10_000, 5_000, intArrayOf(), 8_000, intArrayOf(STMotion.BLINK))
        repeat(4) { input(inside) }
        // The sleep gives any background work time to post. settle { false } then always runs to
        // its 10 s deadline, so this test takes at least that long.
        Thread.sleep(200)
        settle { false }
        assertEquals(listOf<String>(), events)
    }
}
