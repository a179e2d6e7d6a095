package org.talrelix.terminal

/**
 * One image the host sent: its frames (one unless animated, with the gap in ms after each) and
 * where its decoded pixels are published.
 */
internal class ImageAsset(
    val frames: MutableList<ImageFrame>,
    val presentation: ImagePresentation,
) {
    val gaps = mutableListOf<Int>()
    var playing = false
    var shown: ImageFrame? = null
    val width get() = frames[0].width
    val height get() = frames[0].height

    /** The frame shown at [now] (ms): the first unless the animation plays. */
    fun frameAt(now: Long): ImageFrame {
        // Example: gaps [40, 60] give total 100. At now 1050, time is 50: 50-40=10 stays on, 10-60
        // goes below zero, so frames[1] is shown.
        val total = gaps.sum()
        if (!playing || frames.size < 2 || total <= 0) return frames[0]
        var time = now % total
        for (index in frames.indices) {
            // A frame without a gap entry counts as 0 ms.
            time -= gaps.getOrElse(index) { 0 }
            if (time < 0) return frames[index]
        }
        // Reached when gaps has more entries than frames.
        return frames.last()
    }
}
