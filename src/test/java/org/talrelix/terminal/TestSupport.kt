package org.talrelix.terminal

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs what the emulator posted to the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** An emulator whose bytes for the host are collected in [output], fed with [text]. */
internal fun emulator(rows: Int, cols: Int, output: MutableList<ByteArray> = mutableListOf(), text: String = "") =
    (TerminalEmulator(rows, cols) { output += it } as TerminalEmulatorImpl).also {
        // Input is applied on the main looper; idle so the text is on screen when this returns.
        it.writeInput(text.toByteArray())
        idle()
    }

/**
 * Maps a visible row to its line index, then trims trailing blanks.
 */
internal fun TerminalScreenState.row(index: Int) = snapshot.line(visibleLineIndex(index))!!.cells.text().trimEnd()

/** A clipboard that keeps the text in memory. */
internal class TestClipboard : androidx.compose.ui.platform.ClipboardManager {
    // Stays null until setText, so tests can tell that nothing was copied.
    var clip: androidx.compose.ui.text.AnnotatedString? = null

    override fun setText(annotatedString: androidx.compose.ui.text.AnnotatedString) {
        clip = annotatedString
    }

    override fun getText() = clip
}
