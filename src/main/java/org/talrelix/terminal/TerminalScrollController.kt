/*
 * Forwards scroll commands to the screen state, which owns the scrollback position, and then moves
 * the Animatable pixel offset to match on the given coroutine scope. Position queries read the
 * screen state directly, so the offset only follows it.
 */
package org.talrelix.terminal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Controls terminal scrolling state and operations.
 * Encapsulates scroll position queries and scroll commands.
 */
internal class TerminalScrollController(
    private val screenState: TerminalScreenState,
    private val scope: CoroutineScope,
    private val scrollOffset: Animatable<Float, AnimationVector1D>,
    private val maxScroll: State<Float>,
    private val baseCharHeight: Float,
) : ScrollController {
    override val scrollbackPosition: Int
        get() = screenState.getScrollbackPosition()

    override val maxScrollback: Int
        get() = screenState.getSnapshot().scrollback.size

    override fun scrollToBottom() {
        screenState.scrollToBottom()
        scope.launch {
            scrollOffset.snapTo(0f)
        }
    }

    override fun scrollToTop() {
        screenState.scrollToTop()
        scope.launch {
            scrollOffset.snapTo(maxScroll.value)
        }
    }

    override fun scrollBy(lines: Int) {
        val currentPos = screenState.getScrollbackPosition()
        // Clamping to 0..maxScrollback keeps the state and the offset in range; e.g. at position
        // 3, scrollBy(-5) gives newPos 0, so only -3 lines are applied and the offset snaps to 0.
        val newPos = (currentPos + lines).coerceIn(0, maxScrollback)
        val actualDelta = newPos - currentPos
        screenState.scrollBy(actualDelta)
        scope.launch {
            scrollOffset.snapTo(newPos * baseCharHeight)
        }
    }
}
