/*
 * Renders the TerminalWithAccessibility composable inside a Robolectric activity and checks drawn
 * pixels, soft keyboard visibility and focus. TerminalHost builds a monospace paint at 14 times
 * the display density and uses its metrics to find each cell's centre in a drawn bitmap. The test
 * class feeds an emulator, collects host-bound output in sent, and gets the selection and scroll
 * controllers back through callbacks. Review and shown are Compose state, so changing them
 * recomposes the content. Every test closes the host afterwards so no composition work carries
 * over into the next one.
 */
package org.talrelix.terminal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Searches depth first. It returns this view if it has the requested type, otherwise the first
 * match among the children in order, or null when no view matches.
 */
internal fun <T : View> View.find(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

/** The terminal composable in an activity under Robolectric, drawn into bitmaps. */
internal class TerminalHost(content: ComponentActivity.() -> Unit) {
    /**
     * setup() takes the activity through creation to a resumed, visible state before the content
     * block runs.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity: ComponentActivity = controller.get().apply(content)
    private val paint = TerminalTextPaint().apply {
        typeface = Typeface.MONOSPACE
        // Cell positions computed from this paint only line up with the drawing if these metrics
        // match the terminal's own text paint.
        textSize = 14 * activity.resources.displayMetrics.density
    }
    val charWidth = paint.measureText("M")
    val charHeight = paint.fontSpacing
    /**
     * The composable's root view is the first child of android.R.id.content.
     */
    val view: View get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    init {
        // Runs the work that setContent posted, so the view is laid out before a test reads it.
        idle()
    }

    fun draw(): Bitmap {
        idle()
        // Idles first, so pending emulator output and recomposition appear in the bitmap.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Ends the composition, so nothing of it stays queued for the next test. */
    fun close() {
        controller.destroy()
        idle()
    }

    /**
     * Samples the centre pixel of a cell. For example, row 1, column 2 reads x = 2.5 * charWidth
     * and y = 1.5 * charHeight.
     */
    fun Bitmap.cell(row: Int, col: Int) = getPixel(((col + 0.5f) * charWidth).toInt(), ((row + 0.5f) * charHeight).toInt())
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalViewTest {
    private val sent = StringBuilder()
    /**
     * Bytes the terminal sends to the host are appended to sent as text.
     */
    private val terminal = TerminalEmulator(24, 80) { sent.append(String(it)) } as TerminalEmulatorImpl
    private val imeShown = mutableListOf<Boolean>()
    private var review by mutableStateOf(false)
    private var selection: SelectionController? = null
    private var scroll: ScrollController? = null
    private var shown by mutableStateOf(true)
    private val host = TerminalHost {
        setContent {
            // Setting shown to false removes the composable from composition, which
            // scrollbackAndRemoval uses to check cleanup.
            if (shown) {
                TerminalWithAccessibility(
                    terminal, onSelectionController = { selection = it }, onScrollController = { scroll = it },
                    onImeVisibilityChanged = { imeShown += it }, reviewMode = review,
                )
            }
        }
    }

    @After
    fun close() = host.close()

    private fun write(text: String) = terminal.writeInput(text.toByteArray())

    @Test
    fun rowsAndSelectionDrawn() = with(host) {
        // Two CRLFs move to row 2, ESC[41m sets a red background, and two spaces paint columns 0
        // and 1 red. Row 1 keeps the black background.
        write("\r\n\r\n\u001b[41m  ")
        val before = draw()
        assertEquals(Color.rgb(224, 0, 0), before.cell(2, 0))
        assertEquals(Color.BLACK, before.cell(1, 0))
        // Select-all inverts every cell. Black row 1 turns white, and red (224, 0, 0) turns into
        // (255 - 224, 255, 255) = (31, 255, 255).
        selection!!.selectAll()
        val after = draw()
        assertEquals(Color.WHITE, after.cell(1, 5))
        assertEquals(Color.rgb(31, 255, 255), after.cell(2, 0))
    }

    @Test
    fun rightToLeftRowMirroredWithHandlesAtVisualColumns() = with(host) {
        write("go \u05d0(\u05d1 now\r\nabcd)\u001b[1;4H")
        // Column 4's ink centre: the mirrored "(" of the right-to-left run is drawn as the ")" below it.
        fun Bitmap.inkX(row: Int) = ((4 * charWidth).toInt() until (5 * charWidth).toInt()).flatMap { x ->
            ((row * charHeight).toInt() until ((row + 1) * charHeight).toInt()).map { x to Color.red(getPixel(x, it)) }
        }.let { ink -> ink.sumOf { it.first * it.second }.toFloat() / ink.sumOf { it.second } }
        // inkX averages x over column 4's box in the given row, weighting each pixel by its red
        // channel. The ink centres of both rows must agree within 0.2 pixels.
        val mirrored = draw()
        assertEquals(mirrored.inkX(1), mirrored.inkX(0), 0.2f)
        // Logical columns 3 and 4 stand at visual 5 and 4; a handle lies under visual column 5.
        selection!!.startSelection()
        selection!!.moveSelectionLeft()
        // A blue channel above 200 at that point shows that the handle is drawn there.
        assertTrue(Color.blue(draw().getPixel((6.2f * charWidth).toInt(), (1.5f * charHeight).toInt())) > 200)
    }

    @Test
    fun blinkingCursor() = with(host) {
        // ESC[?12h turns cursor blinking on. After "X" the cursor stands on column 1 and is drawn
        // white.
        write("\u001b[?12hX")
        assertEquals(Color.WHITE, draw().cell(0, 1))
        // Real time passes, so the next draw catches the cursor in its off phase.
        Thread.sleep(600)
        assertEquals(Color.BLACK, draw().cell(0, 1))
        // New output moves the cursor to column 2, where it is drawn again.
        write("Y")
        assertEquals(Color.WHITE, draw().cell(0, 2))
    }

    @Test
    fun scrollbackAndRemoval() = with(host) {
        // One red cell followed by 40 line feeds on 24 rows pushes the red row into the
        // scrollback.
        write("\u001b[41m \u001b[0m" + "\r\n".repeat(40))
        draw()
        scroll!!.scrollToTop()
        assertTrue(scroll!!.scrollbackPosition > 0)
        assertEquals(Color.rgb(224, 0, 0), draw().cell(0, 0))

        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // After the soft keyboard has been shown, removing the composable must hide it and reset
        // the image store viewport.
        view.find(ImeInputView::class.java)!!.showIme()
        assertTrue(shadowOf(imm).isSoftInputVisible)
        shown = false
        idle()
        assertFalse(shadowOf(imm).isSoftInputVisible)
        assertEquals(ImageViewport(0, emptyList(), 1f, 1f, 0L, false), terminal.imageStore.viewport)
    }

    @Test
    fun imeAtStartReportedAndBackAfterReview() = with(host) {
        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        // The soft keyboard is visible at start without any explicit request.
        assertTrue(imm.isSoftInputVisible)
        // A hardware R key dispatched to the activity reaches the host as "r".
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R))
        idle()
        assertEquals("r", sent.toString())
        // Dispatches window insets with the given bottom IME inset, marks the IME visible when
        // that inset is positive, and then idles.
        fun imeInsets(bottom: Int) = ViewCompat.dispatchApplyWindowInsets(
            view,
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, bottom))
                .setVisible(WindowInsetsCompat.Type.ime(), bottom > 0).build(),
        ).also { idle() }
        imeInsets(300)
        // Entering review mode hides the soft keyboard.
        review = true
        idle()
        assertFalse(imm.isSoftInputVisible)
        imeInsets(0)
        Thread.sleep(200)
        review = false
        idle()
        // The first false is the visibility reported at start. true and false follow the two inset
        // dispatches. After review ends, the keyboard is shown again and the input view regains
        // focus.
        assertEquals(listOf(false, true, false), imeShown)
        assertTrue(imm.isSoftInputVisible)
        assertTrue(view.find(ImeInputView::class.java)!!.isFocused)
    }
}
