/*
 * Starts ExampleActivity under Robolectric with a real shell. The test waits for the prompt, types
 * a command through the input connection, and waits until the output shows. It then draws the view
 * into a bitmap, saves it as target/example.png, and checks the result.
 */
package org.talrelix.terminal.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.talrelix.terminal.ImeInputView
import org.talrelix.terminal.TerminalScreenState
import org.talrelix.terminal.find
import org.talrelix.terminal.idle

/** Runs the example: types `echo hello` and saves what the terminal shows as target/example.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun echoHello() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val screen = TerminalScreenState(controller.get().terminal)
        val view = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // Counts the snapshot lines whose trimmed text ends with the given string.
        fun shows(text: String) = screen.snapshot.lines.count { it.cells.text().trim().endsWith(text) }
        // Polls up to 100 times, sleeping 100 ms and idling between checks, for about 10 seconds
        // at most. It does not fail by itself; the assertion at the end does.
        fun waitFor(done: () -> Boolean) = repeat(100) { if (!done()) Thread.sleep(100).also { idle() } }
        waitFor { shows("$ ") + shows("#") > 0 }
        view.find(ImeInputView::class.java)!!.onCreateInputConnection(EditorInfo()).commitText("echo hello\n", 1)
        // "hello" shows twice: once on the echoed command line and once as the command's output.
        waitFor { shows("hello") >= 2 }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/example.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(shows("hello") >= 2)
        // Destroying the activity kills the shell, which also ends the reader thread.
        controller.destroy()
    }
}
