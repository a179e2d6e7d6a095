package org.talrelix.terminal

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Holds the bitmap/drawable for one [ImageAsset] plus a Compose-observable redraw
 * counter, so a running animation (API 28+) can invalidate the canvas that
 * displays it.
 */
class ImagePresentation(private val handler: Handler) {
    data class Frame(val bitmap: Bitmap?, val drawable: Drawable?)

    var frame by mutableStateOf(Frame(null, null))
        private set

    var redraw by mutableStateOf(0)
        private set

    fun publish(bitmap: Bitmap?, drawable: Drawable?) {
        val old = frame
        // Republishing the same pair changes no state, so observers are not recomposed.
        if (old.bitmap == bitmap && old.drawable == drawable) return
        val next = Frame(bitmap, drawable)
        frame = next
        // Swapping only the bitmap keeps any running animation; a new drawable moves the animation
        // work onto the handler thread.
        if (old.drawable !== drawable) {
            handler.post {
                AnimatedImage.stop(old.drawable)
                // Start only if no later publish replaced this drawable before the post ran, so a
                // stale drawable is never animated; a bitmap-only swap keeps it.
                if (frame.drawable === drawable && drawable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AnimatedImage.start(drawable, handler) { redraw++ }
                }
            }
        }
    }
}
