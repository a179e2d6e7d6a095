/*
 * Receives soft-keyboard input for the terminal: its input connection turns committed text and
 * deletions into key and character dispatches, or into compose-buffer edits while compose mode is
 * on, and hands key events to the keyboard handler. A change of shortcut mode or cursor context
 * restarts input, so the IME reconnects with fresh settings.
 */
package org.talrelix.terminal

import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

/**
 * The view that the IME types into: committed text goes to the terminal (or into the compose
 * buffer while compose mode is on), key events to the [KeyboardHandler].
 */
internal class ImeInputView(
    context: Context,
    private val terminalEmulator: TerminalEmulatorImpl,
    private val keyboardHandler: KeyboardHandler,
    private val composeMode: ComposeMode,
) : View(context) {
    /**
     * Set by syncShortcutInputMode; read whenever the IME asks for a connection.
     */
    private var shortcutInputMode = ImeShortcutInputMode.DISABLED
    /**
     * Text before the terminal cursor, offered to the IME as the editor's content.
     */
    private var cursorContext = ""
    private val inputMethodManager get() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // TYPE_NULL tells the IME the editor holds no text, so it sends plain key events;
        // otherwise it edits text without suggestions.
        outAttrs.inputType = if (shortcutInputMode == ImeShortcutInputMode.TYPE_NULL) {
            InputType.TYPE_NULL
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or
            if (shortcutInputMode == ImeShortcutInputMode.FORCE_ASCII) EditorInfo.IME_FLAG_FORCE_ASCII else 0
        // The selection sits at the end of cursorContext, matching a cursor with nothing after it.
        outAttrs.initialSelStart = cursorContext.length
        outAttrs.initialSelEnd = cursorContext.length
        return Connection()
    }

    /**
     * Keys the handler does not take fall back to View.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) = keyboardHandler.onKeyEvent(event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent) = keyboardHandler.onKeyEvent(event) || super.onKeyUp(keyCode, event)

    fun showIme() {
        requestFocus()
        inputMethodManager.showSoftInput(this, 0)
    }

    fun hideIme() {
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }

    fun syncShortcutInputMode(mode: ImeShortcutInputMode) {
        if (mode == shortcutInputMode) return
        shortcutInputMode = mode
        // restartInput makes the IME call onCreateInputConnection again so the new input type
        // applies; an unchanged mode skips it.
        inputMethodManager.restartInput(this)
    }

    /** Keeps the text before the cursor that the IME is told in step with the terminal's. */
    fun validateTerminalCursorContext(text: String) {
        if (text == cursorContext) return
        cursorContext = text
        inputMethodManager.restartInput(this)
    }

    /**
     * While compose mode is on, text only grows its buffer and nothing reaches the terminal.
     */
    private fun commit(text: String) {
        if (composeMode.isActive) {
            composeMode.buffer += text
            return
        }
        terminalEmulator.commands.execute {
            terminalEmulator.batchOutput {
                text.codePoints().forEach {
                    // A newline is sent as key 1, the value KeyboardHandler maps Enter to; every
                    // other code point goes as a character without modifiers.
                    if (it == '\n'.code) terminalEmulator.dispatchKey(0, 1) else terminalEmulator.dispatchCharacter(0, it)
                }
            }
        }
    }

    private fun delete(count: Int) {
        if (composeMode.isActive) {
            composeMode.buffer = composeMode.buffer.dropLast(count)
            return
        }
        terminalEmulator.commands.execute {
            // Each deleted character becomes one press of key 3, the Backspace value in
            // KeyboardHandler's map, all in one batch.
            terminalEmulator.batchOutput { repeat(count) { terminalEmulator.dispatchKey(0, 3) } }
        }
    }

    private inner class Connection : BaseInputConnection(this, false) {
        /**
         * Composing text is held here and reaches the terminal only once committed or finished.
         */
        private var composing = ""

        override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
            composing = ""
            commit(text.toString())
            return true
        }

        override fun setComposingText(text: CharSequence, newCursorPosition: Int): Boolean {
            composing = text.toString()
            return true
        }

        override fun finishComposingText(): Boolean {
            if (composing.isNotEmpty()) commitText(composing, 1)
            return true
        }

        /**
         * Only text before the cursor is deleted, since the connection reports nothing after it.
         */
        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            delete(beforeLength)
            return true
        }

        override fun sendKeyEvent(event: KeyEvent): Boolean = keyboardHandler.onKeyEvent(event)

        override fun getTextBeforeCursor(length: Int, flags: Int): CharSequence = cursorContext.takeLast(length)

        override fun getTextAfterCursor(length: Int, flags: Int): CharSequence = ""
    }
}
