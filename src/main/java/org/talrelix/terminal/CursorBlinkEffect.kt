package org.talrelix.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Side effect that manages cursor blink animation.
 *
 * Only the snapshot's cursor visibility, blink flag and cursor position are
 * read so other snapshot changes don't restart the blink cycle.
 */
@Composable
internal fun CursorBlinkEffect(
    screenState: TerminalScreenState,
    cursorBlinkVisibleState: MutableState<Boolean>,
) {
    // Started once per composition; collectLatest cancels the running blink loop before starting
    // the next one.
    LaunchedEffect(Unit) {
        snapshotFlow {
            val snapshot = screenState.snapshot
            // Including the position means each cursor move shows the cursor solid before blinking
            // resumes, so it is not hidden right after typing.
            Triple(
                snapshot.cursorVisible,
                snapshot.cursorBlink,
                snapshot.cursorRow to snapshot.cursorCol,
            )
        }
            .collectLatest { cursorState ->
                // collectLatest cancels previous blink animation if cursor state changes
                cursorBlinkCollector(cursorState, cursorBlinkVisibleState)
            }
    }
}
