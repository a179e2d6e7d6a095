package org.talrelix.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * The emulator's current snapshot as Compose state, plus the scrollback position (0 = bottom,
 * n = n lines scrolled back). Line indices count scrollback lines first (0 = oldest), then screen rows.
 */
class TerminalScreenState(terminalEmulator: TerminalEmulator) {
    /**
     * Only TerminalEmulatorImpl is accepted; any other implementation fails this cast.
     */
    private val source = (terminalEmulator as TerminalEmulatorImpl).snapshotState

    @get:JvmName("snapshotState")
    val snapshot: TerminalSnapshot
        get() = source.value

    private var position by mutableIntStateOf(0)

    fun getSnapshot(): TerminalSnapshot = snapshot

    /**
     * Clamped on every read, so a stored position past the scrollback's end is never returned.
     */
    fun getScrollbackPosition(): Int = position.coerceAtMost(snapshot.scrollback.size)

    fun scrollToBottom() {
        position = 0
    }

    fun scrollToTop() {
        position = snapshot.scrollback.size
    }

    fun scrollBy(lines: Int) {
        position = (getScrollbackPosition() + lines).coerceIn(0, snapshot.scrollback.size)
    }

    /** Line index of screen row [row] at the current scroll position. */
    fun visibleLineIndex(row: Int): Int = snapshot.scrollback.size - getScrollbackPosition() + row
}
