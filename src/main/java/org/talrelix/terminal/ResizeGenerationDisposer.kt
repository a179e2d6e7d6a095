package org.talrelix.terminal

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicLong

/**
 * Disposer that bumps the resize generation when the composable leaves the
 * composition.
 */
internal class ResizeGenerationDisposer(
    private val resizeGeneration: AtomicLong,
) : DisposableEffectResult {
    override fun dispose() {
        // Bumping the counter on disposal lets work tagged with an older generation tell that it
        // is stale.
        resizeGeneration.incrementAndGet()
    }
}
