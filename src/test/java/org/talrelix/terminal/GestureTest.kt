/*
 * These Robolectric tests drive the composed terminal with synthetic MotionEvents and check the
 * results through the callbacks and controllers it hands back. Touches are given in cell units on
 * a manual clock that advances with each event. Each test first sets that clock from the real
 * uptime.
 */
package org.talrelix.terminal

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GestureTest {
    private val terminal = TerminalEmulator(24, 80) {} as TerminalEmulatorImpl
    private var taps = 0
    private val links = mutableListOf<String>()
    private val pages = mutableListOf<Int>()
    private var selection: SelectionController? = null
    private var scroll: ScrollController? = null
    /**
     * Each callback records into a field, and the selection and scroll controllers are captured
     * when the composable provides them.
     */
    private val host = TerminalHost {
        setContent {
            TerminalWithAccessibility(
                terminal,
                onTerminalTap = { taps++ },
                onHyperlinkClick = { links += it },
                onPageGesture = { pages += it },
                onSelectionController = { selection = it },
                onScrollController = { scroll = it },
            )
        }
    }
    private var downTime = 0L
    private var time = 0L

    @After
    fun close() = host.close()

    private fun write(text: String) {
        terminal.writeInput(text.toByteArray())
        idle()
    }

    /**
     * Coordinates are in cells, so row 1.5 is the middle of the second row. after advances the
     * clock before the event, and a down event restarts downTime.
     */
    private fun touch(action: Int, row: Float, col: Float, after: Long = 20) {
        time += after
        if (action == MotionEvent.ACTION_DOWN) downTime = time
        val event = MotionEvent.obtain(downTime, time, action, col * host.charWidth, row * host.charHeight, 0)
        host.view.dispatchTouchEvent(event)
        idle()
    }

    private fun tap(row: Float, col: Float, after: Long) {
        touch(MotionEvent.ACTION_DOWN, row, col, after)
        touch(MotionEvent.ACTION_UP, row, col)
    }

    @Test
    fun tapsLinksAndDoubleTap() {
        time = SystemClock.uptimeMillis()
        write("see https://example.org/x now\r\nhello world")
        tap(1.5f, 2.5f, 0)
        assertEquals(1, taps)
        assertTrue(links.isEmpty())
        // Column 8 lies inside the link, which begins at column 4. The 1000 ms gap keeps this tap
        // from counting as a double tap.
        tap(0.5f, 8.5f, 1000)
        assertEquals(listOf("https://example.org/x"), links)
        assertEquals(2, taps)
        // The first tap comes long after the last one. The second follows 100 ms later on the same
        // cell and forms a double tap on the word at column 7.
        tap(1.5f, 7.5f, 1000)
        tap(1.5f, 7.5f, 100)
        assertEquals("world", selection!!.copySelection())
    }

    @Test
    fun longPressDragSelects() {
        time = SystemClock.uptimeMillis()
        fun longPress(row: Float, col: Float) {
            touch(MotionEvent.ACTION_DOWN, row, col)
            // The long-press timeout runs on real time.
            repeat(ViewConfiguration.getLongPressTimeout() / 50 + 10) {
                if (!selection!!.isSelectionActive) Thread.sleep(100).also { idle() }
            }
            assertTrue(selection!!.isSelectionActive)
        }
        write("alpha beta gamma")
        // Pressing at column 1 and moving to 8.4 selects columns 1 to 8 of the row.
        longPress(0.5f, 1.5f)
        touch(MotionEvent.ACTION_MOVE, 0.5f, 5.4f)
        touch(MotionEvent.ACTION_MOVE, 0.5f, 8.4f)
        touch(MotionEvent.ACTION_UP, 0.5f, 8.4f)
        assertEquals("lpha bet", selection!!.copySelection())
        // Held at the top edge, the selection grows with the scroll and keeps its end on lift.
        write((1..40).joinToString("\r\n", "\r\n"))
        longPress(0.5f, 0.5f)
        // Row 0.1 is at the top edge, where edge scrolling continues while the finger rests. The
        // sleeps let it run.
        touch(MotionEvent.ACTION_MOVE, 0.1f, 0.5f)
        repeat(10) { Thread.sleep(50).also { idle() } }
        touch(MotionEvent.ACTION_UP, 0.1f, 0.5f)
        assertTrue(selection!!.copySelection().lines().size > 5)
    }

    @Test
    fun handleOnRightToLeftRowGrabbed() {
        time = SystemClock.uptimeMillis()
        // CSI 1;4H puts the cursor at column 4 of the first row, which is 3 counting from zero,
        // where the controller starts its selection. The press at row 1.5 hits the handle, which
        // sits one row below the selected cell.
        write("go \u05d0\u05d1\u05d2\u05d3\u05d4 now\u001b[1;4H")
        selection!!.startSelection()
        selection!!.moveSelectionLeft()
        // Logical columns 3 and 4 stand at visual 7 and 6: the handle under column 7 is dragged to the row's start.
        touch(MotionEvent.ACTION_DOWN, 1.5f, 7.5f)
        touch(MotionEvent.ACTION_MOVE, 1.5f, 1f)
        touch(MotionEvent.ACTION_UP, 1.5f, 1f)
        assertEquals("go \u05d0\u05d1", selection!!.copySelection())
    }

    @Test
    fun verticalDragScrollsAndSwipeTurnsPage() {
        time = SystemClock.uptimeMillis()
        write((1..40).joinToString("\r\n") { "line $it" })
        // The first move, to row 3, decides the drag and is read by the classifier. Only the moves
        // to rows 4 through 10 scroll, which is seven lines, hence at least 7.
        touch(MotionEvent.ACTION_DOWN, 2f, 5f)
        for (row in 3..10) touch(MotionEvent.ACTION_MOVE, row.toFloat(), 5f)
        touch(MotionEvent.ACTION_UP, 10f, 5f)
        assertTrue(scroll!!.scrollbackPosition >= 7)
        // Travel that is mostly horizontal and to the right turns the page once, with 1.
        touch(MotionEvent.ACTION_DOWN, 5f, 2f, 1000)
        for (col in 4..20 step 4) touch(MotionEvent.ACTION_MOVE, 5f, col.toFloat())
        touch(MotionEvent.ACTION_UP, 5f, 20f)
        assertEquals(listOf(1), pages)
    }
}
