/*
 * Calls nove, noad, nosc, noe and nod on an LD directly, using Robolectric's shadow encoder and
 * the AndroidKeyStore provider that DeviceKeyStore installs. The tests check sizes and round trips
 * rather than encoded content.
 */
package com.telriren.sdk.liveness

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import stubs.DeviceKeyStore
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** LD's recorder (nove) and key vault (noad, nosc, noe, nod), as the engine calls them. */
@RunWith(RobolectricTestRunner::class)
class VideoAndKeysTest {
    private val ld = LD(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = ShadowMediaCodec.clearCodecs()

    private fun jpeg(): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 10 until 40) for (y in 8 until 30) image.setRGB(x, y, 0xE0C0A0)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    @Test
    fun jpegFramesInVideoBytesOut() {
        // The device's H.264 encoder, played here: it hands each frame on as its sample.
        val size = 64 * 48 * 3 / 2
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(size, size) { input, output -> output.put(input) })
        val frame = jpeg()
        // With first argument 0 nothing comes back. Three and then two frames build up, and a 1
        // returns all five samples, 5 * 4608 bytes.
        assertEquals(0, ld.nove(0, 64, 48, listOf(frame, frame, frame)).size)
        ld.nove(0, 64, 48, listOf(frame, frame))
        val fiveFrames = ld.nove(1, 64, 48, listOf())
        assertEquals(5 * size, fiveFrames.size)
        ld.nove(0, 64, 48, listOf(frame))
        assertEquals(size, ld.nove(1, 64, 48, listOf()).size)
        // A second 1 straight after gives 0 bytes, so the earlier 1 emptied what had built up. An
        // unknown 7 also gives nothing.
        assertEquals(0, ld.nove(1, 64, 48, listOf()).size)
        assertEquals(0, ld.nove(7, 64, 48, listOf(frame)).size)
    }

    @Test
    fun deviceKeyAndSessionKeyRoundTrip() {
        DeviceKeyStore.install()
        val secret = "session secret".toByteArray()
        val sealed = ld.noad(secret)
        // noad's output differs from its input, and nosc turns it back into the input.
        assertNotEquals(secret.toList(), sealed.toList())
        assertArrayEquals(secret, ld.nosc(sealed))
        val key = ByteArray(16) { it.toByte() }
        val iv = ByteArray(16) { (15 - it).toByte() }
        assertArrayEquals(secret, ld.nod(key, iv, ld.noe(key, iv, secret)))
        // An empty key gives an empty array rather than an exception.
        assertEquals(0, ld.noe(ByteArray(0), iv, secret).size)
    }

    @Test
    fun clearMakesANewDeviceKey() {
        DeviceKeyStore.install()
        val vault = KeyVault(RuntimeEnvironment.getApplication())
        val first = vault.getPublicKey()
        // Two calls give the same key, so it is kept between calls. After clear, a different one
        // is made.
        assertEquals(first, vault.getPublicKey())
        vault.clear()
        assertTrue(first != vault.getPublicKey())
    }
}
