package org.talrelix.terminal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Shows or hides the cursor for one cursor state emission and, while the
 * cursor blinks, toggles its visibility every 500ms.
 */
internal suspend fun cursorBlinkCollector(
    cursorState: Triple<Boolean, Boolean, Pair<Int, Int>>,
    cursorBlinkVisibleState: MutableState<Boolean>,
) {
    // Position is ignored here but part of the key, so a cursor move restarts the cycle from
    // visible.
    val (cursorVisible, cursorBlink, _) = cursorState

    if (!cursorVisible) {
        // Cursor is hidden - keep it hidden/not blinking
        cursorBlinkVisibleState.value = false
        return
    }

    // Cursor is visible - enable cursor visibility
    cursorBlinkVisibleState.value = true

    if (!cursorBlink) {
        // No blinking - cursor is solid (visible)
        return
    }

    // Blinking - toggle visibility
    while (true) {
        delay(500)
        // Runs until collectLatest cancels it on the next cursor state change; delay is the
        // cancellation point.
        cursorBlinkVisibleState.value = !cursorBlinkVisibleState.value
    }
}
