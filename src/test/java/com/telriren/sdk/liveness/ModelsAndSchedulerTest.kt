/*
 * Checks the model classes and TaskScheduler without the engine: Location's derived geometry, that
 * each Parcelable comes back equal from writeToParcel and its CREATOR, the config checks'
 * STException codes and messages, and TaskScheduler's timing against Robolectric's main-looper
 * clock.
 */
package com.telriren.sdk.liveness

import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.telriren.liveness.cw.bean.STImage
import com.telriren.liveness.cw.st.module.ResultActivity
import com.telriren.sdk.liveness.model.Location
import com.telriren.sdk.liveness.model.STException
import com.telriren.sdk.liveness.model.STResult
import com.telriren.sdk.liveness.model.config.DetectorConfig
import com.telriren.sdk.liveness.model.config.ModelsConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ModelsAndSchedulerTest {

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Rewinds the parcel so the creator reads from the first written byte. Without the rewind,
        // reading would start after the data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun locationGeometry() {
        val location = Location(10, 20, 50, 80)
        // For (10, 20)-(50, 80): width is 50 - 10 = 40, height is 80 - 20 = 60 and area is 40 * 60
        // = 2400. The centre (30, 50) is the midpoint of each pair.
        assertEquals(listOf(40, 60, 2400), listOf(location.width, location.height, location.area))
        assertEquals(Point(30, 50), location.center())
        assertEquals(Rect(10, 20, 50, 80), location.toRect())
    }

    @Test
    fun parcelsRoundTrip() {
        val models = ModelsConfig("a", "b", "c", "d", "e", "f")
        assertEquals(Location(1, 2, 3, 4), roundTrip(Location(1, 2, 3, 4), Location.CREATOR))
        assertEquals(STResult(3001, "ready time out", "biz"), roundTrip(STResult(3001, "ready time out", "biz"), STResult.CREATOR))
        assertEquals(models, roundTrip(models, ModelsConfig.CREATOR))
        assertEquals(DetectorConfig("lic", models), roundTrip(DetectorConfig("lic", models), DetectorConfig.CREATOR))
        assertEquals(ResultActivity.Result(0, "ok", "biz"), roundTrip(ResultActivity.Result(0, "ok", "biz"), ResultActivity.Result.CREATOR))
        val image = STImage(byteArrayOf(1, 2, 3), 2, 3, 3, 1)
        @Suppress("UNCHECKED_CAST")
        val back = roundTrip(image, STImage::class.java.getField("CREATOR").get(null) as Parcelable.Creator<STImage>)
        assertArrayEquals(image.data, back.data)
        // STImage(data, 2, 3, 3, 1) reads back as height 2 and width 3, so the constructor takes
        // height before width.
        assertEquals(listOf(2, 3, 3, 1), listOf(back.height, back.width, back.format, back.orientation))
    }

    @Test
    fun configChecksNeedALicenceAndEveryModelFile() {
        val file = File.createTempFile("model", ".model").absolutePath
        // The same existing temp file fills all six paths, which is enough for check() to return
        // true.
        val models = ModelsConfig(file, file, file, file, file, file)
        assertTrue(DetectorConfig("lic", models).check())
        // If no STException is thrown, the cast fails the test.
        val empty = runCatching { DetectorConfig("", models).check() }.exceptionOrNull() as STException
        assertEquals(1000, empty.code)
        // check on ModelsConfig alone names the missing path in its message.
        val missing = runCatching { models.copy(eyeStateModelPath = "$file.gone").check() }.exceptionOrNull() as STException
        assertEquals("model file not found: $file.gone", missing.message)
    }

    @Test
    fun schedulerRunsOnceRepeatsAndCancelsAll() {
        val scheduler = TaskScheduler.getInstance()
        val seen = mutableListOf<String>()
        scheduler.scheduleOnce(2, 1_000, object : TaskScheduler.Completion {
            override fun onDone() { seen.add("once") }
        })
        scheduler.scheduleRepeating(1, 300, 1_000, object : TaskScheduler.ProgressListener {
            override fun onProgress(elapsed: Long) { seen.add("tick $elapsed") }
            override fun onFinish() { seen.add("finish") }
        })
        // At 999 ms the repeating task has ticked at 300, 600 and 900, and the one-shot due at
        // 1000 has not run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(listOf("tick 300", "tick 600", "tick 900"), seen)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000))
        // At 1000 ms the one-shot runs and the repeating task finishes with no tick at 1000.
        assertEquals(listOf("tick 300", "tick 600", "tick 900", "once", "finish"), seen)
        scheduler.scheduleOnce(2, 1_000, object : TaskScheduler.Completion {
            override fun onDone() { seen.add("cancelled") }
        })
        scheduler.cancelAll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_000))
        // cancelAll drops the new one-shot, so seen keeps its five entries.
        assertEquals(5, seen.size)
    }
}
