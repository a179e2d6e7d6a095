/*
 * Holds an inline image's bytes, size and format, and decodes it into a Bitmap, shrinking by a
 * power of two to fit a target size. Format 100 goes to BitmapFactory; any other format is
 * inflated and read as packed RGB bytes, or RGBA for format 32. decode throws unless
 * displayAllowed is true.
 */
package org.talrelix.terminal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.InflaterInputStream

internal data class ImageSource(
    val bytes: ImageBytes,
    val width: Int,
    val height: Int,
    // 100 is an encoded image (PNG); other formats are raw pixel data stored deflated
    val format: Int = 100,
    val mime: String? = null,
    val frameCount: Int = 1,
    val consent: ImageConsent? = null,
) {
    /**
     * True when no consent is attached or its decision is exactly true; a false or null decision
     * blocks display.
     */
    val displayAllowed
        get() = consent == null || consent.decision == true

    fun stream(): InputStream =
        if (format == 100) bytes.input() else InflaterInputStream(bytes.input())

    fun decode(targetWidth: Int, targetHeight: Int): Bitmap {
        check(displayAllowed) { "Inline image consent is required before decoding" }
        // Doubles sample while both halved dimensions still reach the target; 1000x800 toward
        // 200x150 stops at 4, since 1000/8=125 is below 200.
        var sample = 1
        while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) {
            sample *= 2
        }
        if (format == 100) {
            stream().use {
                return BitmapFactory.decodeStream(
                    it,
                    null,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                ) ?: throw IllegalArgumentException("EINVAL:invalid image")
            }
        }

        // Ceiling division keeps partial blocks; width 10 with sample 4 yields 3 columns (0, 4,
        // 8).
        val outWidth = (width + sample - 1) / sample
        val outHeight = (height + sample - 1) / sample
        val pixels = IntArray(outWidth * outHeight)
        val input = BufferedInputStream(stream(), 4096)

        input.use {
            // Every pixel is read, even skipped ones, so the byte stream stays aligned.
            for (row in 0 until height) {
                for (column in 0 until width) {
                    val red = input.read()
                    val green = input.read()
                    val blue = input.read()
                    // 32 carries an alpha byte per pixel; otherwise pixels are opaque RGB
                    val alpha = if (format == 32) input.read() else 0xff
                    if (red < 0 || green < 0 || blue < 0 || alpha < 0) {
                        throw IllegalArgumentException("EINVAL:short pixel data")
                    }
                    // Keeps only the top-left pixel of each sample block, packed as ARGB.
                    if (column % sample == 0 && row % sample == 0) {
                        pixels[row / sample * outWidth + column / sample] =
                            alpha shl 24 or (red shl 16) or (green shl 8) or blue
                    }
                }
            }
            // Any byte left after the last pixel rejects the data.
            if (input.read() != -1) {
                throw IllegalArgumentException("EINVAL:excess pixel data")
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888)
    }
}
