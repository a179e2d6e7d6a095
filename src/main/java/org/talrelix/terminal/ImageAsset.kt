package org.talrelix.terminal

/** One image the host sent, and where its decoded pixels are published. */
internal class ImageAsset(val frame: ImageFrame, val presentation: ImagePresentation) {
    val width get() = frame.width
    val height get() = frame.height
}
