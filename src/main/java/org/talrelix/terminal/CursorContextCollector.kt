package org.talrelix.terminal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Handles one cursor context emission: waits 300ms, then passes the
 * text before the cursor to the current [ImeInputView] for validation.
 */
internal suspend fun cursorContextCollector(
    cursorContext: Triple<*, *, String>,
    imeInputViewState: MutableState<ImeInputView?>,
) {
    // Taken before the delay, so the text validated is the one from this emission.
    val textBeforeCursor = cursorContext.third
    // Debounce before validating the IME's cursor context.
    delay(300)

    // Reads the state at the end of the delay, so a view attached during the wait still gets
    // validated; null skips it.
    imeInputViewState.value?.validateTerminalCursorContext(textBeforeCursor)
}
