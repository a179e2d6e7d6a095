package org.talrelix.terminal

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposer that resets the inline image store's viewport when the Terminal
 * composable leaves the composition.
 */
internal class ImageStoreDisposer(
    private val terminalEmulator: TerminalEmulatorImpl,
) : DisposableEffectResult {
    override fun dispose() {
        // An empty image list at scale 1.0 replaces the viewport so no images from this composable
        // stay in it.
        terminalEmulator.imageStore.updateViewport(ImageViewport(0, emptyList(), 1.0f, 1.0f, 0L, false))
    }
}
