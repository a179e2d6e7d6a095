/*
 * Tracks a text selection as an anchor and a moving end in absolute line indexes, and rebuilds the
 * observable selectionRange from them after each change. Callers start it at a screen position,
 * move the end by pointer or by visual steps, and grab either end to resize. endSelection stops
 * movement while the range stays until cleared. WORD and LINE modes widen the ordered ends, while
 * CHARACTER keeps them as set.
 */
package org.talrelix.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The text selection, by line index (scrollback first, then the screen): an anchor and a moving
 * end, widened to whole words or lines in WORD and LINE mode.
 */
internal class SelectionManager {
    var mode: SelectionMode by mutableStateOf(SelectionMode.NONE)
        private set
    var selectionRange: SelectionRange? by mutableStateOf(null)
        private set

    /**
     * Anchor and moving end in line index and column; update rebuilds selectionRange from them.
     */
    private var anchorRow = 0
    private var anchorCol = 0
    private var endRow = 0
    private var endCol = 0
    /**
     * Visual moves act only while this is true.
     */
    private var extending = false

    fun startSelection(
        row: Int,
        col: Int,
        cols: Int,
        mode: SelectionMode,
        snapshot: TerminalSnapshot,
        scrollbackPosition: Int,
    ) {
        anchorRow = snapshot.scrollback.size - scrollbackPosition + row
        anchorCol = col.coerceIn(0, cols - 1)
        endRow = anchorRow
        endCol = anchorCol
        extending = true
        this.mode = mode
        update(cols, snapshot)
    }

    /** Makes the selection end at line [row], column [col] the moving one, the other end the anchor. */
    fun grab(row: Int, col: Int) {
        val range = selectionRange ?: return
        val start = range.getStartPosition()
        // Grabbing the start makes the end the anchor; any other point grabs the end, with the
        // start as anchor. selectionRange is not rebuilt until the next move.
        val (anchor, end) = if (row to col == start) range.getEndPosition() to start else start to range.getEndPosition()
        anchorRow = anchor.first
        anchorCol = anchor.second
        endRow = end.first
        endCol = end.second
        extending = true
    }

    /** Moves the moving end to line [row], column [col]. */
    fun extendTo(row: Int, col: Int, snapshot: TerminalSnapshot) {
        if (mode == SelectionMode.NONE) return
        // Clamped to the existing lines and columns.
        endRow = row.coerceIn(0, snapshot.scrollback.size + snapshot.rows - 1)
        endCol = col.coerceIn(0, snapshot.cols - 1)
        update(snapshot.cols, snapshot)
    }

    /** Moves the moving end by [dx] columns in visual order and [dy] rows, kept inside the text. */
    fun moveVisually(
        dx: Int,
        dy: Int,
        screenState: TerminalScreenState,
        textPaint: TerminalTextPaint,
        charWidth: Float,
    ) {
        if (mode == SelectionMode.NONE || !extending) return
        val snapshot = screenState.getSnapshot()
        endRow = (endRow + dy).coerceIn(0, snapshot.scrollback.size + snapshot.rows - 1)
        val cells = snapshot.line(endRow)?.cells ?: return
        endCol = endCol.coerceIn(0, cells.size - 1)
        if (dx != 0) {
            val shaped = textPaint.shaped(cells)
            // Steps run in the shaped line's visual order, so with reordered text they go left or
            // right on screen; unshaped lines use logical columns.
            var visual = shaped?.visualColumn(endCol) ?: endCol
            // Steps over the continuation columns of wide cells.
            do {
                visual += dx
            } while (visual in 0 until cells.size && cells.width(shaped?.logicalColumn(visual) ?: visual) == 0)
            // Stepping past either edge stops at the first or last column.
            visual = visual.coerceIn(0, cells.size - 1)
            endCol = cursorLeadColumn(TerminalLine(cells), shaped?.logicalColumn(visual) ?: visual)
        }
        update(snapshot.cols, snapshot)
    }

    fun toggleMode(cols: Int, snapshot: TerminalSnapshot, scrollbackPosition: Int) {
        // Cycles CHARACTER, WORD, LINE; with no selection it does nothing.
        val next = when (mode) {
            SelectionMode.CHARACTER -> SelectionMode.WORD
            SelectionMode.WORD -> SelectionMode.LINE
            SelectionMode.LINE -> SelectionMode.CHARACTER
            SelectionMode.NONE -> return
        }
        setMode(next, cols, snapshot, scrollbackPosition)
    }

    fun setMode(mode: SelectionMode, cols: Int, snapshot: TerminalSnapshot, scrollbackPosition: Int) {
        when {
            mode == SelectionMode.NONE -> clearSelection()
            // Choosing a mode with no selection starts one at the cursor.
            this.mode == SelectionMode.NONE ->
                startSelection(snapshot.cursorRow, snapshot.cursorCol, cols, mode, snapshot, scrollbackPosition)
            else -> {
                this.mode = mode
                update(cols, snapshot)
            }
        }
    }

    /**
     * Spans every scrollback line and the whole screen, first column to last.
     */
    fun selectAll(rows: Int, cols: Int, scrollbackSize: Int) = selectLines(0, scrollbackSize + rows, cols)

    fun selectAllVisible(rows: Int, cols: Int, firstLine: Int) = selectLines(firstLine, rows, cols)

    private fun selectLines(first: Int, count: Int, cols: Int) {
        anchorRow = first
        anchorCol = 0
        endRow = first + count - 1
        endCol = cols - 1
        extending = true
        mode = SelectionMode.CHARACTER
        // The range is set directly, without word or line widening.
        selectionRange = SelectionRange(anchorRow, anchorCol, endRow, endCol)
    }

    /** Stops extending; the range stays. */
    fun endSelection() {
        extending = false
    }

    /** The selected lines joined by newlines, each without its trailing blanks. */
    fun getSelectedText(snapshot: TerminalSnapshot, scrollbackPosition: Int): String {
        val range = selectionRange ?: return ""
        val (startRow, startCol) = range.getStartPosition()
        val (endRow, endCol) = range.getEndPosition()
        return (startRow..endRow).joinToString("\n") { row ->
            val cells = snapshot.line(row)?.cells ?: return@joinToString ""
            // The first line starts at startCol and the last ends at endCol inclusive, both
            // clamped to the line; lines that do not exist give empty text.
            val from = if (row == startRow) startCol.coerceIn(0, cells.size) else 0
            val to = if (row == endRow) (endCol + 1).coerceIn(from, cells.size) else cells.size
            cells.text(from, to).trimEnd(' ', '\u0000')
        }.trimEnd('\n').let { if (it.isBlank()) "" else it }
    }

    fun clearSelection() {
        mode = SelectionMode.NONE
        selectionRange = null
        extending = false
    }

    fun isCellSelected(row: Int, col: Int, line: TerminalLine): Boolean = selectionRange?.contains(row, col) == true

    private fun update(cols: Int, snapshot: TerminalSnapshot) {
        // forward is true when the anchor is not after the end; e.g. anchor (5, 3) and end (5, 1)
        // order the ends as (5, 1) to (5, 3).
        val forward = anchorRow < endRow || anchorRow == endRow && anchorCol <= endCol
        val (firstRow, firstCol) = if (forward) anchorRow to anchorCol else endRow to endCol
        val (lastRow, lastCol) = if (forward) endRow to endCol else anchorRow to anchorCol
        selectionRange = when (mode) {
            SelectionMode.WORD -> SelectionRange(
                firstRow,
                wordEdge(snapshot, firstRow, firstCol, -1),
                lastRow,
                wordEdge(snapshot, lastRow, lastCol, 1),
            )
            // LINE covers full lines; CHARACTER and NONE pass anchor and end in their own order.
            SelectionMode.LINE -> SelectionRange(firstRow, 0, lastRow, cols - 1)
            else -> SelectionRange(anchorRow, anchorCol, endRow, endCol)
        }
    }

    /** The first ([step] -1) or last ([step] 1) column of the word at [col] on line [row]. */
    private fun wordEdge(snapshot: TerminalSnapshot, row: Int, col: Int, step: Int): Int {
        val text = snapshot.line(row)?.cells?.columnText() ?: return col
        // A column outside the text or on a non-word character stays as it is.
        if (col !in text.indices || !isWordChar(text[col])) return col
        var edge = col
        // Example: in 'foo_bar baz', column 2 widens back to 0 and forward to 6.
        while (edge + step in text.indices && isWordChar(text[edge + step])) edge += step
        return edge
    }

    private fun isWordChar(char: Char) = char.isLetterOrDigit() || char == '_'
}
