/*
 * Holds a selection as its two endpoints in drag order, which may run backward, and answers
 * containment and start/end positions normalized to reading order.
 */
package org.talrelix.terminal

data class SelectionRange(
    val startRow: Int,
    val startCol: Int,
    val endRow: Int,
    val endCol: Int
) {
    /**
     * Multi-row ranges read like text: the top row from its column rightward, the bottom row up to
     * its column, middle rows whole; e.g. (4,3)->(2,5) contains (2,9) and (3,0) but not (4,4).
     */
    fun contains(row: Int, col: Int): Boolean {
        val minRow = minOf(startRow, endRow)
        val maxRow = maxOf(startRow, endRow)
        if (row !in minRow..maxRow) return false

        // Single-row selections use the column bounds directly, independent of drag direction.
        if (startRow == endRow) {
            val minCol = minOf(startCol, endCol)
            val maxCol = maxOf(startCol, endCol)
            return col in minCol..maxCol
        }

        return when (row) {
            minRow -> {
                // Picks the column of whichever endpoint lies on the upper row.
                val startColActual = if (startRow < endRow) startCol else endCol
                col >= startColActual
            }
            maxRow -> {
                val endColActual = if (startRow < endRow) endCol else startCol
                col <= endColActual
            }
            else -> true
        }
    }

    fun getStartPosition(): Pair<Int, Int> {
        return if (startRow == endRow) {
            startRow to minOf(startCol, endCol)
        } else if (startRow < endRow) {
            startRow to startCol
        } else {
            endRow to endCol
        }
    }

    fun getEndPosition(): Pair<Int, Int> {
        return if (startRow == endRow) {
            startRow to maxOf(startCol, endCol)
        } else if (startRow < endRow) {
            endRow to endCol
        } else {
            startRow to startCol
        }
    }

}
