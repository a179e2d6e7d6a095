/*
 * Holds one terminal row as flat parallel arrays: UTF-16 text, per-column start offsets into it, a
 * foreground/background ARGB pair per column, and an attribute int whose top 8 bits are the column
 * width and low 24 bits are style flags. It is also a read-only list of TerminalLine.Cell, built
 * fresh in get from those arrays. Rows come from from, empty or the Builder, which either copies
 * columns from another row or decodes 80-byte records. writeRecord and matches use the same record
 * layout. draw keeps a per-column advance cache keyed by typeface and text size, and needsShaping
 * stores its answer in the sign of that same size field.
 */
package org.talrelix.terminal

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.annotation.RequiresApi
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.nio.ByteBuffer
import kotlin.math.absoluteValue

/**
 * Column contents of a terminal row, packed into flat arrays instead of one Cell object and list
 * for every column.
 */
class PackedCells private constructor(
    private val text: CharArray,

    /** One offset per column plus the end of the last column. */
    private val offsets: IntArray,

    /** foreground/background, two packed ARGB ints per column. */
    private val colors: IntArray,

    private val attributes: IntArray,
    private val placeholderIds: Map<Int, Int> = emptyMap(),
) : AbstractList<TerminalLine.Cell>() {
    /**
     * Typeface the cached advances were measured with; draw compares it by identity, so an equal
     * but distinct Typeface still clears the cache.
     */
    private var measuredTypeface: Typeface? = null
    /**
     * NaN means nothing is known yet. Otherwise the absolute value is the text size the advances
     * belong to, and the sign bit means the row needs shaping; needsShaping alone stores
     * ±infinity, and draw stores ±textSize.
     */
    private var measuredSizeAndScript = Float.NaN
    /**
     * One advance per column, NaN until draw measures that column.
     */
    private var advances: FloatArray? = null

    /**
     * Counts columns, not cells: a wide cell also has a trailing zero-width column.
     */
    override val size: Int
        get() = attributes.size

    /**
     * Whether this row contains terminal content that a cluster-aware shaper must process as
     * one string.
     *
     * A positively signed measured size means the row is pure LTR and can use per-cell text.
     */
    fun needsShaping(): Boolean {
        // The scan runs only while the field is NaN; after that, the stored sign answers every
        // later call.
        if (measuredSizeAndScript.isNaN()) {
            var complex = false

            var i = 0
            while (i < text.size) {
                val codePoint = Character.codePointAt(text, i, text.size)
                val direction = Character.getDirectionality(codePoint)
                // A nonzero script from TerminalShaping or any right-to-left character is enough
                // to stop the scan.
                if (TerminalShaping.script(codePoint) != 0 ||
                    direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                    direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                ) {
                    complex = true
                    break
                }

                i += Character.charCount(codePoint)
            }

            measuredSizeAndScript = if (complex) {
                Float.NEGATIVE_INFINITY
            } else {
                Float.POSITIVE_INFINITY
            }
        }
        // Reads the sign bit so that both -infinity and a negative size set by draw answer true;
        // for example -14f gives true and 14f gives false.
        return measuredSizeAndScript.toRawBits() < 0
    }

    /**
     * True when both rows would shape alike: same columns and offsets, same text apart from
     * one-unit ASCII cells, and the same width, bold and italic bits.
     */
    fun sameShaping(other: PackedCells): Boolean {
        // Equal offsets give every column the same length in both rows, so the index loop below
        // can compare text[index] pairs directly.
        if (size != other.size || !offsets.contentEquals(other.offsets)) return false
        if (!text.contentEquals(other.text)) {
            for (column in 0 until size) {
                val start = offsets[column]
                val end = offsets[column + 1]

                // Differences in single-character ASCII cells are ignored.
                if (end == start + 1 &&
                    text[start] < 0x80.toChar() &&
                    other.text[start] < 0x80.toChar()
                ) continue

                for (index in start until end) if (text[index] != other.text[index]) return false
            }
        }

        for (column in 0 until size) {
            // Colors are ignored; only the width, bold and italic bits are compared.
            if ((attributes[column] xor other.attributes[column]) and 0xFFFFF6.inv() != 0) return false
        }
        return true
    }

    /** Approximate retained memory of this row in bytes. */
    fun getShapingRetentionBytes(): Int {
        // A fixed 128 plus 2 bytes per char and 4 per int; for 80 one-character columns this is
        // 128 + 160 + 324 + 640 + 320 = 1572. The placeholder map and advance cache are not
        // counted.
        return 128 +
            text.size * 2 +
            offsets.size * 4 +
            colors.size * 4 +
            attributes.size * 4
    }

    /**
     * Needs API 31.
     */
    @RequiresApi(31)
    fun shape(
        shaper: TerminalShaping,
        logicalToVisual: IntArray? = null,
        visualToLogical: IntArray? = null,
        levels: ByteArray? = null,
        mirrors: IntArray? = null,
        contextBefore: String = "",
        contextAfter: String = "",
    ): ShapedLine {
        // Without context, the row's own arrays are passed directly.
        if (contextBefore.isEmpty() && contextAfter.isEmpty()) {
            return shaper.shape(text, offsets, this, logicalToVisual, visualToLogical, levels, mirrors)
        }

        // Context text surrounds the row in one array so the shaper can see neighbouring
        // characters.
        val before = contextBefore.toCharArray()
        val after = contextAfter.toCharArray()
        val linked = before + text + after
        // Offsets move by the prefix length so each column still points at its own characters;
        // with contextBefore "ab", column 0 starts at index 2.
        val shiftedOffsets = IntArray(offsets.size) { offsets[it] + before.size }
        return shaper.shape(
            linked,
            shiftedOffsets,
            this,
            logicalToVisual,
            visualToLogical,
            levels,
            mirrors,
        )
    }

    /**
     * Unsigned shift, so widths up to 255 stay positive.
     */
    fun width(col: Int): Int = attributes[col] ushr 24

    /**
     * A placeholder column starts with code point 0x10EEEE, which needs two UTF-16 units, so
     * shorter columns are rejected before decoding.
     */
    fun placeholder(col: Int): Boolean {
        if (offsets[col + 1] - offsets[col] < 2) return false
        return Character.codePointAt(text, offsets[col], offsets[col + 1]) ==
            0x10EEEE
    }

    /**
     * Columns without an entry give 0; only the low 24 bits are returned.
     */
    fun placeholderPlacement(col: Int): Long {
        return (placeholderIds[col] ?: 0).toLong() and 0xFFFFFFL
    }

    /**
     * The image id is kept in the low 24 bits of the foreground color slot.
     */
    fun placeholderImage(col: Int): Long {
        return colors[col * 2].toLong() and 0xFFFFFFL
    }

    fun placeholderMarks(col: Int): List<Int> {
        // Skips the two UTF-16 units of the placeholder code point.
        return buildList {
            var i = offsets[col] + 2
            while (i < offsets[col + 1]) {
                val mark = Character.codePointAt(text, i, offsets[col + 1])
                add(mark)
                i += Character.charCount(mark)
            }
        }
    }

    /**
     * Style bits only, with the width byte removed.
     */
    fun flags(col: Int): Int = attributes[col] and 0x00FFFFFF

    fun foreground(col: Int): Color = Color(colors[col * 2])

    fun background(col: Int): Color = Color(colors[col * 2 + 1])

    /**
     * The trailing zero-width half of a wide cell reports the character of the column before it.
     * An offset past the text end, as for an empty last column, gives NUL.
     */
    fun charAt(col: Int): Char {
        if (width(col) == 0 && col > 0) return charAt(col - 1)
        val offset = offsets[col]
        return if (offset in text.indices) text[offset] else '\u0000'
    }

    /**
     * Only single-unit space or NUL cells are blank; a cell with combining marks never is.
     */
    fun blank(col: Int): Boolean {
        if (width(col) == 0) return false
        if (offsets[col + 1] - offsets[col] > 1) return false
        val value = charAt(col)
        return value == ' ' || value == '\u0000'
    }

    /** Returns the terminal-column text covered by [start, end). */
    fun text(start: Int = 0, end: Int = size): String {
        // start == size is allowed only together with end == size, which returns "".
        require(start in 0..end && end <= size)
        if (start == end) return ""
        // A range that starts on the trailing half of a wide cell widens to include the whole
        // cell.
        val firstColumn = if (start < size && width(start) == 0 && start > 0) start - 1 else start

        // Without placeholders the covered text is one contiguous slice, so a single String copy
        // is enough.
        if ((firstColumn until end).none { placeholder(it) }) {
            return String(text, offsets[firstColumn], offsets[end] - offsets[firstColumn])
        }

        return buildString {
            for (column in firstColumn until end) {
                if (placeholder(column)) {
                    // Each placeholder column yields one space, dropping the placeholder and its
                    // marks.
                    append(' ')
                } else {
                    append(text, offsets[column], offsets[column + 1] - offsets[column])
                }
            }
        }
    }

    /** Returns one character per column; placeholders become spaces. */
    fun columnText(): String = CharArray(size) { column ->
        if (placeholder(column)) ' ' else charAt(column)
    }.concatToString()

    fun boxCharacter(col: Int): Char? {
        // Only one-unit cells count, and columns out of range give null rather than throwing.
        if (col !in 0 until size || offsets[col + 1] - offsets[col] != 1) return null
        return text[offsets[col]].takeIf { it.code in 0x2500..0x259F }
    }

    /**
     * Draws one column's text at x. A glyph measured wider than cellWidth is scaled down
     * horizontally to that width.
     */
    fun draw(canvas: Canvas, col: Int, x: Float, baseline: Float, paint: Paint, cellWidth: Float) {
        // Any change of typeface or size throws away every cached advance.
        if (measuredTypeface !== paint.typeface ||
            measuredSizeAndScript.absoluteValue != paint.textSize ||
            advances == null
        ) {
            measuredTypeface = paint.typeface
            // needsShaping must run before this line, because it reads this field; the sign it
            // returns is kept beside the new size.
            measuredSizeAndScript = if (needsShaping()) -paint.textSize else paint.textSize
            advances = FloatArray(size) { Float.NaN }
        }
        val measuredAdvances = advances!!
        var advance = measuredAdvances[col]
        if (advance.isNaN()) {
            // Skew is zeroed while measuring so an italic slant does not widen the advance, then
            // restored.
            val skew = paint.textSkewX
            paint.textSkewX = 0f
            advance = if (paint is TerminalTextPaint) {
                paint.measureCell(text, offsets[col], offsets[col + 1] - offsets[col])
            } else {
                paint.measureText(text, offsets[col], offsets[col + 1] - offsets[col])
            }
            paint.textSkewX = skew
            measuredAdvances[col] = advance
        }

        // A cell that fits is drawn directly.
        if (advance <= cellWidth || cellWidth <= 0f) {
            // A zero or negative cellWidth also takes this path, which avoids dividing by it.
            canvas.drawText(text, offsets[col], offsets[col + 1] - offsets[col], x, baseline, paint)
            return
        }

        // A glyph wider than its cell is squeezed horizontally to fit it.
        val saved = canvas.save()
        // The finally block restores the canvas even if drawing throws, so the scale does not leak
        // to later draws.
        try {
            // Drawing at the origin after translating makes the scale shrink toward x; an advance
            // of 12 in a cell of 8 scales by 0.667.
            canvas.translate(x, baseline)
            if (advance > cellWidth && cellWidth > 0f) {
                canvas.scale(cellWidth / advance, 1f)
            }
            canvas.drawText(text, offsets[col], offsets[col + 1] - offsets[col], 0f, 0f, paint)
        } finally {
            canvas.restoreToCount(saved)
        }
    }

    /**
     * Allocates a new Cell on every call. On a trailing zero-width column, text() starts at the
     * wide cell, so the Cell repeats that character with width 0.
     */
    override fun get(index: Int): TerminalLine.Cell {
        if (index !in 0 until size) throw IndexOutOfBoundsException("Column $index outside 0 until $size")
        // Flag layout: bit 0 bold, bits 1–2 underline, bit 3 italic, 0x10 blink, 0x20 reverse,
        // 0x80 strike.
        val flags = flags(index)
        val first = text(index, index + 1)
        return TerminalLine.Cell(
            char = first.firstOrNull() ?: '\u0000',
            combiningChars = first.drop(1).toList(),

            fgColor = foreground(index),
            bgColor = background(index),

            bold = flags and 0x01 != 0,
            italic = flags and 0x08 != 0,
            underline = (flags ushr 1) and 0x03,

            blink = flags and 0x10 != 0,
            reverse = flags and 0x20 != 0,
            strike = flags and 0x80 != 0,

            width = width(index),
        )
    }

    /**
     * Compares the four arrays but not placeholderIds.
     */
    fun contentEquals(other: PackedCells): Boolean {
        return this === other || text.contentEquals(other.text) && offsets.contentEquals(other.offsets) &&
            colors.contentEquals(other.colors) && attributes.contentEquals(other.attributes)
    }

    /**
     * A non-PackedCells list falls back to element-by-element Cell comparison.
     */
    override fun equals(other: Any?): Boolean = (other as? PackedCells)?.let(::contentEquals) ?: super.equals(other)

    /**
     * The AbstractList hash is built from the Cells, so rows that contentEquals each other give
     * equal hashes.
     */
    override fun hashCode(): Int = super.hashCode()

    /**
     * Compares retained cells with a packed replacement range exactly.
     *
     * Each record is 80 bytes: 16 code point slots, width at 64, foreground at 68, background at
     * 72 and flags at 76. A placeholder's id is stored at byte 56.
     */
    fun matches(buffer: ByteBuffer, offset: Int, start: Int, count: Int): Boolean {
        // Fails when the range does not fit; a count larger than size leaves the range empty.
        if (start !in 0..(size - count)) return false
        for (i in 0 until count) {
            val col = start + i
            val base = offset + i * 80
            if (width(col) != buffer.getInt(base + 64) ||
                flags(col) != buffer.getInt(base + 76)
            ) return false
            // Zero-width columns are compared only by width and flags, because they hold no text
            // or color to compare.
            if (width(col) == 0) continue
            // A placeholder with no stored id compares null against an Int and so fails.
            if (placeholder(col) &&
                placeholderIds[col] != buffer.getInt(base + 56)
            ) return false

            // Buffer colors are forced opaque to match how read stores them.
            val foreground = buffer.getInt(base + 68) or 0xFF000000.toInt()
            val background = buffer.getInt(base + 72) or 0xFF000000.toInt()
            if (colors[col * 2] != foreground || colors[col * 2 + 1] != background) return false

            var position = offsets[col]
            for (slot in 0 until 16) {
                val scalar = buffer.getInt(base + slot * 4)
                // A zero in slot 0 means a space, and a later zero ends the list; non-scalar
                // values compare as U+FFFD, the same decoding read uses.
                if (slot > 0 && scalar == 0) break
                val source = if (scalar == 0) ' '.code else if (CellData.isScalar(scalar)) scalar else 0xFFFD
                if (position >= offsets[col + 1] || Character.codePointAt(text, position, offsets[col + 1]) != source) {
                    return false
                }
                position += Character.charCount(source)
            }
            // Extra text after the last decoded slot is a mismatch.
            if (position != offsets[col + 1]) return false
        }
        return true
    }

    /** Writes one column as an 80-byte record. */
    fun writeRecord(buffer: ByteBuffer, offset: Int, col: Int) {
        // Clears all 20 ints first so unused slots read back as terminators.
        repeat(20) { buffer.putInt(offset + it * 4, 0) }

        var index = offsets[col]
        var written = 0
        // Code points after the sixteenth are not written.
        while (index < offsets[col + 1] && written < 16) {
            val codePoint = Character.codePointAt(text, index, offsets[col + 1])
            buffer.putInt(offset + written * 4, codePoint.takeIf(CellData::isScalar) ?: 0xFFFD)
            written++
            index += Character.charCount(codePoint)
        }

        buffer.putInt(offset + 68, colors[col * 2])
        buffer.putInt(offset + 72, colors[col * 2 + 1])
        buffer.putInt(offset + 64, width(col))
        buffer.putInt(offset + 76, flags(col))

        // The id is written last, so it overwrites code point slot 14 whatever was there.
        if (placeholder(col)) {
            // The placement id shares the code point slots; the image id stays in the foreground color.
            placeholderIds[col]?.let { buffer.putInt(offset + 56, it) }
        }
    }

    /**
     * Fills exactly columns columns, in order, from copy and read calls; build refuses a partial
     * row.
     */
    class Builder(private val columns: Int) {
        private var text = CharArray(columns)
        private var used = 0
        private val offsets = IntArray(columns + 1)
        private val colors = IntArray(columns * 2)
        private val attributes = IntArray(columns)
        private var column = 0
        private val placeholderIds = mutableMapOf<Int, Int>()

        private fun append(character: Char) {
            // Doubles the text array, with at least 16, so zero columns can still grow.
            if (used == text.size) text = text.copyOf(maxOf(16, used * 2))
            text[used++] = character
        }

        /**
         * Appends source columns start until end at the current column, moving offsets into this
         * builder's text and placeholder ids to their new column numbers.
         */
        fun copy(source: PackedCells, start: Int, end: Int) {
            repeat(end - start) {
                val sourceColumn = start + it
                source.placeholderIds[sourceColumn]?.let { id -> placeholderIds[column] = id }
                offsets[column] = used
                for (i in source.offsets[sourceColumn] until source.offsets[sourceColumn + 1]) {
                    append(source.text[i])
                }
                colors[column * 2] = source.colors[sourceColumn * 2]
                colors[column * 2 + 1] = source.colors[sourceColumn * 2 + 1]
                attributes[column] = source.attributes[sourceColumn]
                column++
                offsets[column] = used
            }
        }

        fun read(buffer: ByteBuffer, offset: Int, count: Int) {
            // count must fit into the columns still left.
            require(count in 0..(columns - column))
            repeat(count) {
                val base = offset + it * 80
                val width = buffer.getInt(base + 64)
                // Slot 0 is checked before width validation, so the id is kept even for a record
                // that then fails the require.
                if (buffer.getInt(base) == 0x10EEEE) {
                    placeholderIds[column] = buffer.getInt(base + 56)
                }
                // A width-2 record in the last column fails here.
                require(width in 0..2 && width <= columns - column)
                offsets[column] = used
                // Zero-width records add no text, so their offsets start and end at the same
                // point.
                if (width != 0) {
                    for (i in 0 until 16) {
                        val raw = buffer.getInt(base + i * 4)
                        if (i > 0 && raw == 0) break
                        val source = if (raw == 0) ' '.code else if (CellData.isScalar(raw)) raw else 0xFFFD
                        if (source <= 0xFFFF) {
                            append(source.toChar())
                        } else {
                            append(Character.highSurrogate(source))
                            append(Character.lowSurrogate(source))
                        }
                    }
                }
                colors[column * 2] = buffer.getInt(base + 68) or 0xFF000000.toInt()
                colors[column * 2 + 1] = buffer.getInt(base + 72) or 0xFF000000.toInt()
                // Both operators are infix functions and bind left to right, so this is (width shl
                // 24) or flags.
                attributes[column] = width shl 24 or buffer.getInt(base + 76)
                column++
                offsets[column] = used
            }
        }

        /**
         * Hands over the offsets, colors and attributes arrays without copying them; text is
         * trimmed only when it has spare capacity.
         */
        fun build(): PackedCells {
            check(column == columns)
            return PackedCells(
                text = if (used == text.size) text else text.copyOf(used),
                offsets = offsets,
                colors = colors,
                attributes = attributes,
                placeholderIds = placeholderIds.toMap(),
            )
        }
    }

    companion object {
        /**
         * Returns the same object when the list is already packed.
         */
        fun from(cells: List<TerminalLine.Cell>): PackedCells {
            (cells as? PackedCells)?.let { return it }

            // Widths are forced into 1..2, and each width-2 cell takes two columns.
            val columns = cells.sumOf { it.width.coerceIn(1, 2) }
            val text = StringBuilder(columns)
            val offsets = IntArray(columns + 1)
            val colors = IntArray(columns * 2)
            val attributes = IntArray(columns)
            var column = 0

            for (cell in cells) {
                val width = cell.width.coerceIn(1, 2)
                offsets[column] = text.length
                text.append(cell.char)
                for (character in cell.combiningChars) text.append(character)
                colors[column * 2] = cell.fgColor.toArgb()
                colors[column * 2 + 1] = cell.bgColor.toArgb()
                attributes[column] = width shl 24 or
                    (if (cell.bold) 1 else 0) or
                    (cell.underline shl 1) or
                    (if (cell.italic) 8 else 0) or
                    (if (cell.blink) 16 else 0) or
                    (if (cell.reverse) 32 else 0) or
                    (if (cell.strike) 128 else 0)
                column++
                offsets[column] = text.length

                // The extra column of a wide cell has no text and zero attributes, which reads as
                // width 0. For cells A (width 1) and a width-2 cell, offsets are [0, 1, 2, 2].
                if (width == 2) {
                    column++
                    offsets[column] = text.length
                }
            }

            // Rows built here never have placeholder ids.
            return PackedCells(text.toString().toCharArray(), offsets, colors, attributes)
        }

        /**
         * Each column holds one NUL character with offsets 0, 1, 2 and so on, so every column
         * counts as blank and has width 1.
         */
        fun empty(columns: Int, fg: Color, bg: Color) = PackedCells(
            CharArray(columns),
            IntArray(columns + 1) { it },
            IntArray(columns * 2) { if (it % 2 == 0) fg.toArgb() else bg.toArgb() },

            // Default single width.
            IntArray(columns) { 1 shl 24 },
        )
    }
}
