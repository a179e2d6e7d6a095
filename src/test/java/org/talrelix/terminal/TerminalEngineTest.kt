/*
 * Tests the path from emulator to screen. Bytes written to the emulator become lines, cell
 * attributes, cursor state and scrollback in the TerminalScreenState snapshot, and
 * TerminalScrollController moves through that scrollback. The last test checks that composed text
 * and a control key each reach the host as a single write.
 */
package org.talrelix.terminal

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalEngineTest {
    @Test
    fun hostOutputBecomesRows() {
        // "hi" fills row 0. After CRLF, SGR 1;31 makes the next cell bold red, so 'R' on row 1
        // carries both attributes.
        val screen = TerminalScreenState(emulator(3, 10, text = "hi\r\n\u001b[1;31mR"))
        assertEquals("hi", screen.row(0))
        val r = screen.snapshot.lines[1].cells[0]
        assertEquals('R', r.char)
        assertTrue(r.bold)
        assertEquals(Color(224, 0, 0), r.fgColor)
        // After 'R' is written, the cursor stands at row 1, column 1.
        assertEquals(1 to 1, screen.snapshot.cursorRow to screen.snapshot.cursorCol)
        assertEquals("R", screen.snapshot.textBeforeCursor())
    }

    @Test
    fun cursorProperties() {
        val terminal = emulator(3, 10, text = "\u001b[?25l")
        val screen = TerminalScreenState(terminal)
        assertFalse(screen.snapshot.cursorVisible)
        // ESC[5 q selects a blinking bar, which maps to BAR_LEFT, and ESC[?25h shows the cursor
        // again. The snapshot only reflects this after idle().
        terminal.writeInput("\u001b[5 q\u001b[?25h".toByteArray())
        idle()
        assertTrue(screen.snapshot.cursorVisible)
        assertTrue(screen.snapshot.cursorBlink)
        assertEquals(CursorShape.BAR_LEFT, screen.snapshot.cursorShape)
    }

    @Test
    fun scrollbackAndScrolling() {
        // Thirty lines on five rows leave 25 lines in the scrollback.
        val screen = TerminalScreenState(emulator(5, 10, text = (1..30).joinToString("\r\n") { "line $it" }))
        assertEquals(25, screen.snapshot.scrollback.size)
        // Dispatchers.Unconfined starts coroutines on the calling thread, so scrolling takes
        // effect before the next assertion.
        val controller = TerminalScrollController(
            screen, CoroutineScope(Dispatchers.Unconfined), Animatable(0f), mutableStateOf(0f), 10f,
        )
        controller.scrollToTop()
        assertEquals("line 1", screen.row(0))
        // Scrolling is clamped: -100 stops at position 0 and +100 stops at 25, the scrollback
        // size.
        controller.scrollBy(-100)
        assertEquals(0, controller.scrollbackPosition)
        controller.scrollBy(100)
        assertEquals(25, controller.scrollbackPosition)
    }

    @Test
    fun composedTextAndControlKeysReachTheHostInOneBatchEach() {
        val output = mutableListOf<ByteArray>()
        val terminal = emulator(3, 10, output)
        val screen = TerminalScreenState(terminal)
        val composeMode = ComposeMode()
        val controller = TerminalWithAccessibilityComposeController(
            composeMode,
            TerminalSelectionController(SelectionManager(), screen, TerminalTextPaint(), 10f, TestClipboard()),
            terminal,
            mutableStateOf(null),
            KeyboardHandler(terminal),
        )
        controller.startComposeMode()
        // Setting the buffer directly bypasses the IME. stopComposeMode then sends the whole
        // buffer as one chunk.
        composeMode.buffer = "é!"
        controller.stopComposeMode()
        idle()
        assertEquals(1, output.size)
        assertArrayEquals("é!".toByteArray(), output[0])
        // Ctrl+a becomes byte 1 and arrives as its own second chunk, separate from the composed
        // text.
        terminal.batchOutput { terminal.dispatchCharacter(KeyboardHandler.CTRL, 'a'.code) }
        assertArrayEquals(byteArrayOf(1), output[1])
        assertFalse(controller.isComposeModeActive)
    }
}
