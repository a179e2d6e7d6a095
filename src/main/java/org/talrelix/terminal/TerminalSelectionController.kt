/*
 * Adapts the SelectionController interface to a SelectionManager, taking a fresh snapshot of the
 * screen state for each operation that needs grid size, cursor or scrollback position. The
 * selection mode lives in the manager, and NONE means no selection. Each arrow move goes through
 * moveVisually with the text paint and base character width. Copying writes to the Compose
 * clipboard.
 */
package org.talrelix.terminal

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Controls terminal text selection state and operations.
 * Encapsulates selection lifecycle and text extraction.
 */
internal class TerminalSelectionController(
    private val selectionManager: SelectionManager,
    private val screenState: TerminalScreenState,
    private val textPaint: TerminalTextPaint,
    private val baseCharWidth: Float,
    private val clipboardManager: ClipboardManager,
) : SelectionController {
    override val isSelectionActive: Boolean
        get() = selectionManager.mode != SelectionMode.NONE

    override fun startSelection(mode: SelectionMode) {
        if (selectionManager.mode == SelectionMode.NONE) {
            val snap = screenState.getSnapshot()
            // A selection starts at the cursor, clamped into the grid, so column 80 on an
            // 80-column screen becomes 79. Calling this while a selection is active does nothing.
            val clampedRow = snap.cursorRow.coerceIn(0, snap.rows - 1)
            val clampedCol = snap.cursorCol.coerceIn(0, snap.cols - 1)
            selectionManager.startSelection(clampedRow, clampedCol, snap.cols, mode, snap, screenState.getScrollbackPosition())
        }
    }

    override fun toggleSelection() {
        if (selectionManager.mode == SelectionMode.NONE) {
            // No mode is passed, so the interface's default mode argument applies.
            startSelection()
        } else {
            clearSelection()
        }
    }

    override fun moveSelectionUp() {
        selectionManager.moveVisually(0, -1, screenState, textPaint, baseCharWidth)
    }

    override fun moveSelectionDown() {
        selectionManager.moveVisually(0, 1, screenState, textPaint, baseCharWidth)
    }

    override fun moveSelectionLeft() {
        selectionManager.moveVisually(-1, 0, screenState, textPaint, baseCharWidth)
    }

    override fun moveSelectionRight() {
        selectionManager.moveVisually(1, 0, screenState, textPaint, baseCharWidth)
    }

    override fun toggleSelectionMode() {
        val snap = screenState.getSnapshot()
        selectionManager.toggleMode(snap.cols, snap, screenState.getScrollbackPosition())
    }

    override fun setSelectionMode(mode: SelectionMode) {
        val snap = screenState.getSnapshot()
        selectionManager.setMode(mode, snap.cols, snap, screenState.getScrollbackPosition())
    }

    override fun selectAll() {
        val snap = screenState.getSnapshot()
        selectionManager.selectAll(snap.rows, snap.cols, snap.scrollback.size)
    }

    override fun selectAllVisible() {
        val snap = screenState.getSnapshot()
        // The range is anchored at the line index of visible row 0, so it covers whatever the
        // current scroll position shows.
        selectionManager.selectAllVisible(snap.rows, snap.cols, screenState.visibleLineIndex(0))
    }

    override fun finishSelection() {
        selectionManager.endSelection()
    }

    override fun copySelection(): String {
        val snap = screenState.getSnapshot()
        val text = selectionManager.getSelectedText(snap, screenState.getScrollbackPosition())
        // An empty selection leaves both the clipboard and the selection untouched, and the text
        // is returned either way.
        if (text.isNotEmpty()) {
            clipboardManager.setText(AnnotatedString(text))
            selectionManager.clearSelection()
        }
        return text
    }

    override fun clearSelection() {
        selectionManager.clearSelection()
    }
}
