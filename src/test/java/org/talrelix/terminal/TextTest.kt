/*
 * Checks text shaping and drawing through TerminalTextPaint. A row containing right-to-left text
 * needs shaping, and its shaped form maps visual columns to logical ones. A glyph is drawn within
 * its own cell. Shaped rows are cached per row until TextPaintDisposer clears the cache.
 */
package org.talrelix.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextTest {
    private val paint = TerminalTextPaint().apply { textSize = 30f }
    private fun row(text: String) = PackedCells.from(text.map { TerminalLine.Cell(it) })

    @Test
    fun hebrewColumnsReversed() {
        val mixed = row("ab אבג")
        assertTrue(mixed.needsShaping())
        assertFalse(row("ab cd").needsShaping())
        val shaped = paint.shaped(mixed)!!
        // The Hebrew run is reversed: visual columns 3, 4 and 5 map to logical columns 5, 4 and 3,
        // while "ab " keeps its order.
        assertEquals(listOf(0, 1, 2, 5, 4, 3), (0 until 6).map { shaped.logicalColumn(it) })
    }

    @Test
    fun wideGlyphStaysInItsCell() {
        val bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)
        row("W").draw(Canvas(bitmap), 0, 10f, 30f, paint, 5f)
        // Collects every x column with any non-transparent pixel. That ink must stay within x 9 to
        // 16.
        val inked = (0 until 100).filter { x -> (0 until 40).any { y -> bitmap.getPixel(x, y) != 0 } }
        assertTrue(inked.isNotEmpty())
        assertTrue(inked.all { it in 9..16 })
    }

    @Test
    fun disposerDropsShapedRows() {
        val mixed = row("ab אבג")
        val shaped = paint.shaped(mixed)
        // While cached, the same row object yields the same shaped instance. After dispose, a new
        // instance is built.
        assertSame(shaped, paint.shaped(mixed))
        TextPaintDisposer(paint).dispose()
        assertNotSame(shaped, paint.shaped(mixed))
    }
}
