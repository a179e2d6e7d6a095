package org.talrelix.terminal

import android.os.Handler

/**
 * The images that the host sent (kitty graphics protocol), and their decoded pixels for what the
 * viewport shows.
 */
internal class ImageStore(private val handler: Handler) {
    /** Takes the protocol's APC commands out of the host's output; the rest goes to libvterm. */
    fun filter(bytes: ByteArray, emulator: TerminalEmulatorImpl): ByteArray = bytes

    fun updateViewport(viewport: ImageViewport) {
        TODO("Inline images")
    }
}
