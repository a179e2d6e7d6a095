package org.talrelix.terminal

import java.io.InputStream

/** The bytes of an image as the host sent them. */
internal class ImageBytes(private val data: ByteArray) {
    /**
     * Each call gives a fresh stream from the start, so the same bytes can be decoded again.
     */
    fun input(): InputStream = data.inputStream()
}
