package org.talrelix.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Side effect that keeps the [ImeInputView]'s idea of the terminal cursor
 * context in sync with [screenState] as it changes.
 *
 * Only the snapshot's cursor row, cursor column and the text before the
 * cursor are read, so other snapshot changes don't trigger a validation.
 * Each validation waits 300ms and is cancelled if a newer change arrives.
 */
@Composable
internal fun CursorContextEffect(
    screenState: TerminalScreenState,
    imeInputViewState: MutableState<ImeInputView?>,
) {
    // Keyed on Unit so the flow lives for the whole composition; snapshotFlow restarts collection
    // on any read state change.
    LaunchedEffect(Unit) {
        // Track cursor position and the text before the cursor.
        snapshotFlow {
            val snapshot = screenState.snapshot
            // Triple equality lets snapshotFlow drop emissions where row, column and text are all
            // unchanged, so the debounce restarts only on a real change.
            Triple(snapshot.cursorRow, snapshot.cursorCol, snapshot.textBeforeCursor())
        }
            .collectLatest { cursorContext ->
                // collectLatest cancels previous validation if cursor position changes again
                cursorContextCollector(cursorContext, imeInputViewState)
            }
    }
}
