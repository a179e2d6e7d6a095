/*
 * Tests image decoding. It covers a PNG, raw deflated pixels with downsampling, errors for pixel
 * data of the wrong length or for refused consent, and a frame that places a foreground rectangle
 * over a background. The two top-level helpers build the deflated raw data these tests and others
 * use.
 */
package org.talrelix.terminal

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Closing the deflater inside use flushes the compressed stream before the bytes are read out.
 */
internal fun deflate(bytes: ByteArray): ByteArray =
    ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

/** A deflated image of [width] x [height] in [format] 24 or 32 whose pixel (x, y) is [color]. */
internal fun raw(width: Int, height: Int, format: Int = 24, extra: Int = 0, color: (Int, Int) -> Int): ImageSource {
    // Pixels are written row by row as red, green and blue, plus alpha for format 32. extra
    // appends zero bytes to make the data too long.
    val bytes = ByteArrayOutputStream()
    for (y in 0 until height) for (x in 0 until width) {
        val c = color(x, y)
        bytes.write(byteArrayOf(Color.red(c).toByte(), Color.green(c).toByte(), Color.blue(c).toByte()))
        if (format == 32) bytes.write(Color.alpha(c))
    }
    repeat(extra) { bytes.write(0) }
    return ImageSource(ImageBytes(deflate(bytes.toByteArray())), width, height, format)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageDecodeTest {
    @Test
    fun sourceDecodes() {
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { setPixel(1, 0, Color.BLUE) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        assertEquals(Color.BLUE, ImageSource(ImageBytes(png), 2, 2).decode(2, 2).getPixel(1, 0))

        // Decoding the 4 x 4 source to 2 x 2 yields source pixel (2, 2) at (1, 1), whose channels
        // are 2 * 60 = 120.
        val sampled = raw(4, 4) { x, y -> Color.rgb(x * 60, y * 60, 0) }.decode(2, 2)
        assertEquals(2, sampled.width)
        assertEquals(Color.rgb(120, 120, 0), sampled.getPixel(1, 1))
    }

    @Test
    fun badDataAndRefusedConsent() {
        // 4 x 4 pixels at 3 bytes each need 48 bytes, so 40 bytes is too short.
        val short = ImageSource(ImageBytes(deflate(ByteArray(40))), 4, 4, 24)
        assertEquals("EINVAL:short pixel data", assertThrows(IllegalArgumentException::class.java) { short.decode(4, 4) }.message)
        // 48 bytes plus 3 extra is too long.
        val excess = raw(4, 4, extra = 3) { _, _ -> Color.RED }
        assertEquals("EINVAL:excess pixel data", assertThrows(IllegalArgumentException::class.java) { excess.decode(4, 4) }.message)
        // A copy with refused consent throws IllegalStateException instead of the argument errors
        // above.
        val refused = raw(1, 1) { _, _ -> Color.RED }.copy(consent = ImageConsent(false))
        assertThrows(IllegalStateException::class.java) { refused.decode(1, 1) }
    }

    @Test
    fun frameReplacesSourceRectOverBackground() {
        val background = ImageFrame(source = raw(4, 4) { _, _ -> Color.RED }, width = 4, height = 4)
        val foreground = ImageFrame(
            source = raw(2, 2, 32) { x, y -> if (x == 0 && y == 0) Color.GREEN else Color.TRANSPARENT },
            width = 2,
            height = 2,
        )
        // With replace, the foreground's top row (the source rectangle) goes to (1, 1). Its
        // transparent pixel at (2, 1) clears the red there, while row 2 lies outside the rectangle
        // and stays red.
        val frame = ImageFrame(
            background = background,
            foreground = foreground,
            x = 1,
            y = 1,
            width = 4,
            height = 4,
            replace = true,
            sourceRect = Rect(0, 0, 2, 1),
        )
        val bitmap = frame.decode(4, 4)
        assertEquals(Color.RED, bitmap.getPixel(0, 0))
        assertEquals(Color.GREEN, bitmap.getPixel(1, 1))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(2, 1))
        assertEquals(Color.RED, bitmap.getPixel(2, 2))
        // The expected working size for this 4 x 4 decode is 64 + 128 = 192 bytes.
        assertEquals(4 * 4 * 4 + 4 * 4 * 8L, frame.workingBytes(4, 4))
    }
}
