/*
 * Checks PackedCells, a row of terminal cells stored by column. A wide cell takes two columns, and
 * the second column reports width 0. Combining marks stay with their base cell. Rows are written
 * to and read from 80-byte records in a ByteBuffer through writeRecord and Builder.read, and
 * matches compares a row against such records. The placeholder test builds one record by hand at
 * fixed offsets and reads its image, placement and marks back.
 */
package org.talrelix.terminal

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackedCellsTest {
    /**
     * Four cells expand to five columns: 'a' at 0, '中' at 1 with its continuation at 2, 'e' with
     * U+0301 at 3, and a space at 4.
     */
    private val row = PackedCells.from(
        listOf(
            TerminalLine.Cell('a'),
            TerminalLine.Cell('中', width = 2),
            TerminalLine.Cell('e', listOf('\u0301')),
            TerminalLine.Cell(' '),
        ),
    )

    @Test
    fun wideCellAndCombiningMark() {
        assertEquals(5, row.size)
        assertEquals(2, row[1].width)
        assertEquals(0, row.width(2))
        assertEquals(listOf('\u0301'), row[3].combiningChars)
        assertEquals("a中e\u0301 ", row.text())
        // columnText repeats the wide char for its continuation column and drops combining marks.
        // text emits the wide char once and keeps the mark.
        assertEquals("a中中e ", row.columnText())
        assertEquals('中', row.charAt(2))
        assertTrue(row.blank(4))
        assertFalse(row.blank(2))
        assertFalse(row.blank(3))
    }

    @Test
    fun recordsRoundTrip() {
        // Each column's record is written at offset col * 80, so the buffer holds size * 80 bytes.
        fun records(cells: PackedCells) = ByteBuffer.allocate(80 * cells.size).also { buffer ->
            for (col in 0 until cells.size) cells.writeRecord(buffer, col * 80, col)
        }
        fun read(buffer: ByteBuffer) = PackedCells.Builder(row.size).apply { read(buffer, 0, row.size) }.build()
        val buffer = records(row)
        val read = read(buffer)
        assertEquals(row.text(), read.text())
        // Reading back the records of a row that was itself read gives an equal row, so one round
        // trip settles the encoding.
        assertEquals(read, read(records(read)))
        assertTrue(row.matches(buffer, 0, 0, row.size))
        // Overwriting the first int of column 0's record with 'b' makes the records differ from
        // the row.
        buffer.putInt(0, 'b'.code)
        assertFalse(row.matches(buffer, 0, 0, row.size))
        // With the int at offset 64 of column 0's record set to 3, Builder.read throws
        // IllegalArgumentException. In placeholderCell the same offset holds 1.
        buffer.putInt(64, 3)
        assertThrows(IllegalArgumentException::class.java) { PackedCells.Builder(row.size).read(buffer, 0, 1) }
    }

    @Test
    fun placeholderCell() {
        val buffer = ByteBuffer.allocate(80)
        // Ints at offsets 0, 4 and 8 hold code point 0x10EEEE and the two marks. Offset 56 holds
        // 7, which reads back as the placement, and offset 68 holds 0xABCDEF, which reads back as
        // the image.
        listOf(0x10EEEE, 0x0305, 0x030D).forEachIndexed { slot, value -> buffer.putInt(slot * 4, value) }
        buffer.putInt(56, 7)
        buffer.putInt(64, 1)
        buffer.putInt(68, 0xABCDEF)
        val cells = PackedCells.Builder(1).apply { read(buffer, 0, 1) }.build()
        assertTrue(cells.placeholder(0))
        assertEquals(0xABCDEFL, cells.placeholderImage(0))
        assertEquals(7L, cells.placeholderPlacement(0))
        assertEquals(listOf(0x0305, 0x030D), cells.placeholderMarks(0))
        // A placeholder cell contributes a single space to the row's text.
        assertEquals(" ", cells.text())
    }
}
