package org.talrelix.terminal

/**
 * The visual order of a row's columns: [visualToLogical] and its inverse, the bidirectional
 * [levels] and, per column, the mirrored code point drawn in a right-to-left run (0 for none).
 */
class ShapedLine(
    private val visualToLogical: IntArray,
    private val logicalToVisual: IntArray,
    val levels: ByteArray,
    val mirrors: IntArray,
) {
    /**
     * Both maps hold one entry per column, so a column outside the row throws.
     */
    fun logicalColumn(visual: Int): Int = visualToLogical[visual]

    fun visualColumn(logical: Int): Int = logicalToVisual[logical]

    /**
     * Odd bidirectional levels are right-to-left, so only the low bit decides.
     */
    fun rtl(logical: Int): Boolean = levels[logical].toInt() and 1 != 0
}
