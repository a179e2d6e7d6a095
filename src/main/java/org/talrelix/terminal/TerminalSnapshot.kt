package org.talrelix.terminal

/**
 * What the terminal shows at one moment: the screen rows, the scrollback (oldest first) and the cursor.
 */
data class TerminalSnapshot(
    val lines: List<TerminalLine>,
    val scrollback: List<TerminalLine>,
    val rows: Int,
    val cols: Int,
    val cursorRow: Int = 0,
    val cursorCol: Int = 0,
    val cursorVisible: Boolean = true,
    val cursorBlink: Boolean = false,
    val cursorShape: CursorShape = CursorShape.BLOCK,
) {
    /** The cursor row's text left of the cursor. */
    fun textBeforeCursor(): String {
        val cells = lines.getOrNull(cursorRow)?.cells ?: return ""
        // No row at cursorRow gives an empty string; a cursor past the last column gives the whole
        // row.
        return cells.text(0, cursorCol.coerceIn(0, cells.size))
    }

    /** The line at [index], counting scrollback lines first and then screen rows. */
    fun line(index: Int): TerminalLine? =
        if (index < scrollback.size) scrollback.getOrNull(index) else lines.getOrNull(index - scrollback.size)

    companion object {
        // Every row empty in the default colours, no scrollback, cursor at 0,0.
        fun blank(rows: Int, cols: Int) = TerminalSnapshot(
            List(rows) { TerminalLine(PackedCells.empty(cols, DEFAULT_FOREGROUND, DEFAULT_BACKGROUND)) },
            emptyList(),
            rows,
            cols,
        )
    }
}
