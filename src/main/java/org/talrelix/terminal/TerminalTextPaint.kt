package org.talrelix.terminal

import android.graphics.Paint
import java.util.WeakHashMap

/**
 * The terminal's text paint; it keeps the shaped order of the rows it drew until [clearShaping].
 */
class TerminalTextPaint : Paint(ANTI_ALIAS_FLAG) {
    private val shaper = TerminalShaping()
    /**
     * Weak keys: a row's shaping is dropped once nothing else holds its cells.
     */
    private val shaped = WeakHashMap<PackedCells, ShapedLine>()

    /** The advance of one cell's text. */
    fun measureCell(text: CharArray, start: Int, count: Int): Float =
        if (count == 0) 0f else measureText(text, start, count)

    /** The visual order of [cells], or null for a row that needs no shaping. */
    fun shaped(cells: PackedCells): ShapedLine? =
        if (cells.needsShaping()) shaped.getOrPut(cells) { cells.shape(shaper) } else null

    /**
     * Called on dispose, so a new paint starts with no shaped rows.
     */
    fun clearShaping() = shaped.clear()
}
