/*
 * Computes a row's visual order for drawing. shape reuses whichever of the level, order and mirror
 * arrays the caller passes, and derives each missing one with java.text.Bidi and ICU from one
 * character per column. script returns a non-zero number only for code points in the listed
 * scripts.
 */
package org.talrelix.terminal

import android.icu.lang.UCharacter
import java.text.Bidi

/**
 * Orders a row's columns for display: right-to-left runs are reversed by the bidirectional
 * algorithm over the row's text, with their mirrored characters.
 */
class TerminalShaping {
    fun shape(
        text: CharArray,
        offsets: IntArray,
        cells: PackedCells,
        logicalToVisual: IntArray?,
        visualToLogical: IntArray?,
        levels: ByteArray?,
        mirrors: IntArray?,
    ): ShapedLine {
        val count = cells.size
        // A column without text of its own (a wide cell's continuation) takes the character before it.
        var last = ' '
        // offsets has one more entry than there are columns; a column whose range is empty repeats
        // the last character, so offsets 0, 1, 1, 2 give column 1 the character of column 0.
        val columns = CharArray(count) { column ->
            (if (offsets[column + 1] > offsets[column]) text[offsets[column]] else last).also { last = it }
        }
        val bidiLevels = levels ?: Bidi(columns, 0, null, 0, count, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).let { bidi ->
            ByteArray(count) { bidi.getLevelAt(it).toByte() }
        }
        // Order is taken as given, else inverted from logicalToVisual, else found by reordering
        // boxed indices; levels 0, 1, 1 give the order 0, 2, 1.
        val order = visualToLogical
            ?: logicalToVisual?.let { map -> IntArray(count).also { for (logical in 0 until count) it[map[logical]] = logical } }
            ?: Array<Any>(count) { it }.also { Bidi.reorderVisually(bidiLevels, 0, it, 0, count) }.map { it as Int }.toIntArray()
        val inverse = logicalToVisual ?: IntArray(count).also { for (visual in 0 until count) it[order[visual]] = visual }
        val mirrored = mirrors ?: IntArray(count) { column ->
            val char = columns[column].code
            // An odd level marks a right-to-left column, and only there does a mirrored character
            // get its ICU mirror.
            if (bidiLevels[column].toInt() and 1 != 0 && Character.isMirrored(char)) UCharacter.getMirror(char) else 0
        }
        return ShapedLine(order, inverse, bidiLevels, mirrored)
    }

    companion object {
        private val SCRIPTS = setOf(
            Character.UnicodeScript.ARABIC, Character.UnicodeScript.HEBREW, Character.UnicodeScript.SYRIAC,
            Character.UnicodeScript.THAANA, Character.UnicodeScript.NKO, Character.UnicodeScript.DEVANAGARI,
            Character.UnicodeScript.BENGALI, Character.UnicodeScript.GURMUKHI, Character.UnicodeScript.GUJARATI,
            Character.UnicodeScript.ORIYA, Character.UnicodeScript.TAMIL, Character.UnicodeScript.TELUGU,
            Character.UnicodeScript.KANNADA, Character.UnicodeScript.MALAYALAM, Character.UnicodeScript.SINHALA,
            Character.UnicodeScript.THAI, Character.UnicodeScript.LAO, Character.UnicodeScript.TIBETAN,
            Character.UnicodeScript.MYANMAR, Character.UnicodeScript.KHMER, Character.UnicodeScript.MONGOLIAN,
        )

        /** Non-zero (the script's number) for scripts whose letters join or reorder. */
        fun script(codePoint: Int): Int {
            if (codePoint < 0x0590) return 0
            val script = Character.UnicodeScript.of(codePoint)
            // The ordinal is offset by one so that no listed script returns 0.
            return if (script in SCRIPTS) script.ordinal + 1 else 0
        }
    }
}
