package org.talrelix.terminal

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposer that clears the text paint's shaping state when the Terminal
 * composable is disposed.
 */
internal class TextPaintDisposer(
    private val textPaint: TerminalTextPaint,
) : DisposableEffectResult {
    override fun dispose() {
        // Shaping state is cleared so none of it outlives the composable.
        textPaint.clearShaping()
    }
}
