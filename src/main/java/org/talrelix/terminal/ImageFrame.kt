/*
 * Renders an image described as a tree of frames: a leaf wraps an ImageSource, while an inner
 * frame fills its output with a color, stretches a background over it and draws a foreground child
 * at its x/y offset, optionally cropped. depth, operations and the consent set are computed once
 * at construction from the children. workingBytes estimates the memory a decode at a given size
 * needs, and decode renders only when every consent in the tree has decision true.
 */
package org.talrelix.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.ceil

internal data class ImageFrame(
    val source: ImageSource? = null,
    val background: ImageFrame? = null,
    val foreground: ImageFrame? = null,
    val x: Int = 0,
    val y: Int = 0,
    val width: Int,
    val height: Int,
    val color: Int = Color.TRANSPARENT,
    val replace: Boolean = false,
    val sourceRect: Rect? = null,
) {
    val depth: Int = 1 + maxOf(background?.depth ?: 0, foreground?.depth ?: 0)
    /**
     * Counts one per frame reference, so a subtree shared twice counts twice; the sum is done in
     * Long and capped at Int.MAX_VALUE.
     */
    val operations: Int = (1L + (background?.operations ?: 0) + (foreground?.operations ?: 0))
        .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    private val consents: Set<ImageConsent> = buildSet {
        source?.consent?.let { add(it) }
        background?.let { addAll(it.consents) }
        foreground?.let { addAll(it.consents) }
    }

    /**
     * A tree with no sources has no consents, so all() on the empty set allows display.
     */
    val displayAllowed: Boolean
        get() = consents.all { it.decision == true }

    fun sources(
        result: MutableSet<ImageSource>,
        visited: MutableSet<ImageFrame> = Collections.newSetFromMap(IdentityHashMap()),
    ) {
        // Visited is identity-based, so equal but distinct data-class frames are still each
        // walked, while a shared instance is walked once.
        if (!visited.add(this)) return
        source?.let { result.add(it) }
        background?.sources(result, visited)
        foreground?.sources(result, visited)
    }

    fun workingBytes(w: Int, h: Int): Long {
        source?.let { source ->
            // Largest power-of-two subsample that still covers w x h
            var sample = 1
            // Example: a 1000x800 source for 200x150 stops at sample 4, because 125 < 200, giving
            // 250*200*8 = 400000 bytes.
            while (source.width / (sample * 2) >= w && source.height / (sample * 2) >= h) sample *= 2
            return (source.width.toLong() + sample - 1) / sample *
                ((source.height.toLong() + sample - 1) / sample) * 8
        }
        // Adds only the larger child, since the background bitmap is recycled before the
        // foreground is decoded.
        return w.toLong() * h * 4 + maxOf(
            background?.workingBytes(w, h) ?: 0L,
            foreground?.let {
                it.workingBytes(
                    maxOf(1, ceil(it.width.toDouble() * w / width).toInt()),
                    maxOf(1, ceil(it.height.toDouble() * h / height).toInt()),
                )
            } ?: 0L,
        )
    }

    fun decode(w: Int, h: Int): Bitmap {
        check(displayAllowed) { "Inline image consent is required before decoding" }
        source?.let { return it.decode(w, h) }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.eraseColor(color)
        val canvas = Canvas(out)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        background?.decode(w, h)?.let {
            canvas.drawBitmap(it, null, Rect(0, 0, w, h), paint)
            it.recycle()
        }
        foreground?.let { child ->
            val sx = w.toFloat() / width
            val sy = h.toFloat() / height
            val decoded = child.decode(
                maxOf(1, ceil(child.width * sx).toInt()),
                maxOf(1, ceil(child.height * sy).toInt()),
            )
            // sourceRect is in the child's units and is rescaled to decoded pixels with integer
            // division.
            val crop = sourceRect?.let {
                Rect(
                    it.left * decoded.width / child.width,
                    it.top * decoded.height / child.height,
                    it.right * decoded.width / child.width,
                    it.bottom * decoded.height / child.height,
                )
            }
            val cw = sourceRect?.width() ?: child.width
            val ch = sourceRect?.height() ?: child.height
            // SRC copies foreground pixels, alpha included, over the destination instead of
            // blending them.
            if (replace) paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            canvas.drawBitmap(
                decoded, crop,
                RectF(x * sx, y * sy, (x + cw) * sx, (y + ch) * sy), paint,
            )
            decoded.recycle()
        }
        return out
    }
}
