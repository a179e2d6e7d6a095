/*
 * Exercises selection in two ways. TerminalSelectionController is driven on an emulator fed with
 * text and copies into a TestClipboard. SelectionManager together with TerminalInversion is
 * checked pixel by pixel on a bitmap. The manager and clipboard fields are shared by every
 * controller the helper builds in one test.
 */
package org.talrelix.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectionTest {
    private val clipboard = TestClipboard()
    private val manager = SelectionManager()

    private fun controller(rows: Int, text: String): TerminalSelectionController {
        val screen = TerminalScreenState(emulator(rows, 20, text = text))
        return TerminalSelectionController(manager, screen, TerminalTextPaint(), 10f, clipboard)
    }

    @Test
    fun copyFromCursorLeftward() {
        val controller = controller(3, "hello world")
        // With nothing selected, copying returns an empty string and leaves the clipboard
        // untouched.
        assertEquals("", controller.copySelection())
        assertNull(clipboard.clip)
        // Selection starts at the cursor, which sits at column 11 after "hello world". Three moves
        // left reach column 8, so the copy holds "rld".
        controller.startSelection()
        repeat(3) { controller.moveSelectionLeft() }
        assertEquals("rld", controller.copySelection())
        assertEquals("rld", clipboard.clip?.text)
        // A successful copy ends the selection.
        assertFalse(controller.isSelectionActive)
    }

    @Test
    fun wordModeAndSelectAll() {
        // With two rows, "a" and "b" scroll off. ESC[1;3H puts the cursor on the "l" of "hello",
        // so word mode selects "hello". selectAll also takes in the scrollback lines.
        val controller = controller(2, "a\r\nb\r\nhello world\r\nd\u001b[1;3H")
        controller.startSelection(SelectionMode.WORD)
        assertEquals("hello", controller.copySelection())
        controller.selectAll()
        assertEquals("a\nb\nhello world\nd", controller.copySelection())
    }

    @Test
    fun selectedCellInvertedAndCursorOverItNormal() {
        val snapshot = TerminalScreenState(emulator(1, 3, text = "abc")).snapshot
        manager.startSelection(0, 0, 3, SelectionMode.CHARACTER, snapshot, 0)
        manager.extendTo(0, 1, snapshot)
        val bitmap = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        TerminalInversion().apply {
            selectLine(snapshot.lines[0], 0, 0, manager, null, 10f, 10f)
            cursor(RectF(10f, 0f, 20f, 10f))
            // After the white background is drawn, the selected column 0 is inverted to black. The
            // cursor over selected column 1 cancels the inversion, so it stays white. Unselected
            // column 2 stays white.
            draw(canvas) { canvas.drawColor(Color.WHITE) }
        }
        assertEquals(Color.BLACK, bitmap.getPixel(5, 5))
        assertEquals(Color.WHITE, bitmap.getPixel(15, 5))
        assertEquals(Color.WHITE, bitmap.getPixel(25, 5))
    }
}
