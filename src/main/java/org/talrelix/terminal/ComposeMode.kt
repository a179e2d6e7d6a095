package org.talrelix.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Text typed while compose mode is on stays in [buffer] until it is committed. */
internal class ComposeMode {
    /**
     * Kept in Compose state so that what reads it recomposes when it changes.
     */
    var isActive by mutableStateOf(false)
        private set
    /**
     * Appended to and trimmed directly by the IME view while active.
     */
    var buffer by mutableStateOf("")

    fun activate() {
        isActive = true
    }

    fun deactivate() {
        isActive = false
        // Leaving compose mode drops uncommitted text.
        buffer = ""
    }

    /** The buffered text, or null when there is none; the buffer is emptied. */
    fun commit(): String? = buffer.takeIf { it.isNotEmpty() }.also { buffer = "" }
}
