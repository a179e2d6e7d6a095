/*
 * Drives the input path under Robolectric. Text and key events go through an input connection made
 * by ImeInputView, reach the emulator, and the bytes it sends to the host collect in output. The
 * view, KeyboardHandler and ComposeMode instances are also handed to the compose controller, so
 * compose mode and dead-key state set through one are seen through the other. Output is read only
 * after idle() has run what was posted to the main looper.
 */
package org.talrelix.terminal

import android.text.InputType
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InputTest {
    private val output = mutableListOf<ByteArray>()
    private val terminal = emulator(3, 20, output)
    private val keyboard = KeyboardHandler(terminal)
    private val composeMode = ComposeMode()
    private val view = ImeInputView(RuntimeEnvironment.getApplication(), terminal, keyboard, composeMode)
    private val connection = view.onCreateInputConnection(EditorInfo())
    private val controller = TerminalWithAccessibilityComposeController(
        composeMode,
        TerminalSelectionController(SelectionManager(), TerminalScreenState(terminal), TerminalTextPaint(), 10f, TestClipboard()),
        terminal,
        mutableStateOf(view),
        keyboard,
    )

    /**
     * Joins every collected chunk into one string and clears the list, so each assertion sees only
     * the bytes sent since the previous call.
     */
    private fun sent(): String = output.joinToString("") { String(it) }.also { output.clear() }

    @Test
    fun committedTextKeysAndDeadKeys() {
        connection.commitText("ls", 1)
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        idle()
        assertEquals("ls\r", sent())
        // The key's unicode char carries the KeyCharacterMap.COMBINING_ACCENT flag, which marks it
        // as a dead key. The controller holds 0xB4 as pending instead of sending it, and the
        // following E is combined with it into "é".
        val acute = object : KeyEvent(ACTION_DOWN, KEYCODE_APOSTROPHE) {
            override fun getUnicodeChar(metaState: Int) = KeyCharacterMap.COMBINING_ACCENT or 0xB4
        }
        connection.sendKeyEvent(acute)
        assertEquals(0xB4, controller.getPendingDeadChar())
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E))
        idle()
        assertEquals("é", sent())
    }

    @Test
    fun composeModeKeepsTextUntilStopped() {
        controller.startComposeMode()
        connection.commitText("ab", 1)
        // Deleting one character before the cursor removes the "b" from the compose buffer, so
        // after "c" the buffer reads "ac". Nothing reaches the host until stopComposeMode.
        connection.deleteSurroundingText(1, 0)
        connection.commitText("c", 1)
        idle()
        assertEquals("", sent())
        assertEquals("ac", controller.getComposedText())
        controller.stopComposeMode()
        idle()
        assertEquals("ac", sent())
    }

    @Test
    fun editorTypeAndCursorContext() {
        // In TYPE_NULL mode a connection created afterwards reports InputType.TYPE_NULL in its
        // EditorInfo. That is why a fresh connection is made after the mode change.
        controller.syncImeShortcutInputMode(ImeShortcutInputMode.TYPE_NULL)
        val info = EditorInfo()
        val fresh = view.onCreateInputConnection(info)
        assertEquals(InputType.TYPE_NULL, info.inputType)
        // The cursor context is "$ ls", so the two characters before the cursor are "ls".
        view.validateTerminalCursorContext("$ ls")
        assertEquals("ls", fresh.getTextBeforeCursor(2, 0))
    }
}
