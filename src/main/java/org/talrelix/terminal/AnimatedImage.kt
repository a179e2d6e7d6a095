/*
 * Drives an animated drawable without a view: its frame scheduling runs on the given handler and
 * each redraw request calls onFrame, while stop halts it and detaches the callback.
 */
package org.talrelix.terminal

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler

/** Runs an animatable drawable on a handler and reports each new frame. */
internal object AnimatedImage {
    fun start(drawable: Drawable, handler: Handler, onFrame: () -> Unit) {
        drawable.callback = object : Drawable.Callback {
            override fun invalidateDrawable(who: Drawable) = onFrame()

            override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
                // Posting with the drawable as token lets unscheduleDrawable remove just this
                // drawable's runnables.
                handler.postAtTime(what, who, `when`)
            }

            override fun unscheduleDrawable(who: Drawable, what: Runnable) = handler.removeCallbacks(what, who)
        }
        (drawable as? Animatable)?.start()
    }

    fun stop(drawable: Drawable?) {
        (drawable as? Animatable)?.stop()
        drawable?.callback = null
    }
}
