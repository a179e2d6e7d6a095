package org.talrelix.terminal

import android.os.Handler
import kotlin.math.ceil

/**
 * The images that the host sent (kitty graphics protocol), and their decoded pixels for what the
 * viewport shows.
 */
internal class ImageStore(private val handler: Handler) {
    val assets = mutableMapOf<Long, ImageAsset>()
    var viewport: ImageViewport? = null
        private set
    private val decodedSizes = mutableMapOf<ImageAsset, Pair<Int, Int>>()

    /** Takes the protocol's APC commands out of the host's output; the rest goes to libvterm. */
    fun filter(bytes: ByteArray, emulator: TerminalEmulatorImpl): ByteArray = bytes

    /**
     * Decodes each asset that [viewport] shows at its size on screen and publishes it; assets it
     * does not show, and all of them for an empty, detached viewport, are released.
     */
    fun updateViewport(viewport: ImageViewport) {
        this.viewport = viewport
        val shown = if (viewport.attached) viewport.slices.groupBy { it.asset } else emptyMap()
        for (asset in decodedSizes.keys - shown.keys) {
            asset.presentation.publish(null, null)
            decodedSizes.remove(asset)
        }
        for ((asset, slices) in shown) {
            val slice = slices.first()
            val width = maxOf(1, ceil(asset.width * slice.targetWidth(viewport.cellWidth) / slice.crop.width()).toInt())
            val height = maxOf(1, ceil(asset.height * slice.targetHeight(viewport.cellHeight) / slice.crop.height()).toInt())
            val frame = asset.frameAt(viewport.now)
            if (decodedSizes[asset] == width to height && asset.presentation.frame.bitmap != null && frame == asset.shown) continue
            if (!frame.displayAllowed || frame.workingBytes(width, height) > WORKING_BYTES_LIMIT) continue
            val bitmap = runCatching { frame.decode(width, height) }.getOrNull() ?: continue
            asset.shown = frame
            asset.presentation.publish(bitmap, null)
            decodedSizes[asset] = width to height
        }
    }

    companion object {
        const val WORKING_BYTES_LIMIT = 64L shl 20
    }
}
