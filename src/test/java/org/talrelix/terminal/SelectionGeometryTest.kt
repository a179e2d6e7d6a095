/*
 * Checks selection and cursor geometry with plain numbers. It covers a range whose end lies above
 * its start, the filter that picks the selection result at finger release, how edge reach and
 * autoscroll speed depend on position, where a dragged handle lands, and where the cursor sits on
 * a wide cell and in right-to-left bar form.
 */
package org.talrelix.terminal

import android.graphics.RectF
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelectionGeometryTest {
    @Test
    fun rangeDraggedUpward() {
        // The end lies above the start, yet contains treats the range as running from (3,2) to
        // (5,4) inclusive, and getStartPosition returns the upper end.
        val range = SelectionRange(startRow = 5, startCol = 4, endRow = 3, endCol = 2)
        assertFalse(range.contains(3, 1))
        assertTrue(range.contains(3, 2))
        assertTrue(range.contains(4, 0))
        assertTrue(range.contains(5, 4))
        assertFalse(range.contains(5, 5))
        assertFalse(range.contains(6, 0))
        assertEquals(3 to 2, range.getStartPosition())
    }

    @Test
    fun releaseFilterCarriesOverOnlyAnOldSample() {
        // With release at 1000, the earlier sample (recorded at 500) wins over the one at 950.
        // When the earlier sample is recorded at 800 instead, the latest sample (recorded at 950)
        // is returned.
        val carried = SelectionReleaseFilter<Int>().apply {
            record(1, 500)
            record(2, 950)
        }
        assertEquals(1, carried.resultAtRelease(1000))
        val recent = SelectionReleaseFilter<Int>().apply {
            record(1, 800)
            record(2, 950)
        }
        assertEquals(2, recent.resultAtRelease(1000))
    }

    @Test
    fun edgesAndMiddle() {
        // With size 100 and the arguments 10 and 40, positions 5 and 95 snap to 0 and 100, 50
        // stays at 50, and 25 becomes 20.
        assertEquals(0f, edgeReachAxis(5f, 100f, 10f, 40f))
        assertEquals(20f, edgeReachAxis(25f, 100f, 10f, 40f))
        assertEquals(50f, edgeReachAxis(50f, 100f, 10f, 40f))
        assertEquals(100f, edgeReachAxis(95f, 100f, 10f, 40f))
        // Over a length of 500, speed is 30 at the top, 0 in the middle and -30 at the bottom.
        assertEquals(30f, selectionAutoScrollVelocity(0f, 500f, 100f))
        assertEquals(0f, selectionAutoScrollVelocity(250f, 500f, 100f))
        assertEquals(-30f, selectionAutoScrollVelocity(500f, 500f, 100f))
        val down = Offset(50f, 50f)
        val target = Offset(30f, 30f)
        // A pointer still at its down position leaves the handle at the target. A pointer at (0,
        // 30) gives (0, 15).
        assertEquals(target, selectionHandleDragPosition(down, down, target, 100f, 100f, 10f))
        assertEquals(Offset(0f, 15f), selectionHandleDragPosition(Offset(0f, 30f), down, target, 100f, 100f, 10f))
    }

    @Test
    fun cursorOnWideCellAndRtlBar() {
        // 'a' fills column 0 and '中' fills columns 1 and 2. Column 2 and column 9, which lies past
        // the end, both map to the wide cell's lead column 1.
        val line = TerminalLine(PackedCells.from(listOf(TerminalLine.Cell('a'), TerminalLine.Cell('中', width = 2))))
        assertEquals(1, cursorLeadColumn(line, 2))
        assertEquals(1, cursorLeadColumn(line, 9))
        // The expected rectangle spans y 20 to 40 (row 1 with height 20). Because rtl is set, the
        // 1.5-wide bar ends at x 40, the right edge of the two-column cell.
        assertEquals(
            RectF(38.5f, 20f, 40f, 40f),
            cursorBounds(1, 2, 2, 10f, 20f, CursorShape.BAR_LEFT, rtl = true),
        )
    }
}
