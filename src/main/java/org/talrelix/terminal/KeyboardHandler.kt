package org.talrelix.terminal

import android.view.KeyCharacterMap
import android.view.KeyEvent

/**
 * Turns Android key events into terminal input: special keys through libvterm's keyboard keys,
 * everything else as characters. A dead key (an accent) waits for the next character.
 */
internal class KeyboardHandler(private val terminalEmulator: TerminalEmulatorImpl) {
    private var pendingDeadChar = 0

    fun getPendingDeadChar(): Int = pendingDeadChar

    fun onKeyEvent(event: KeyEvent): Boolean {
        val key = KEYS[event.keyCode]
        // Ctrl and Alt are left out so Ctrl+C yields 'c'; they are sent as modifiers.
        val unicode = event.getUnicodeChar(event.metaState and (KeyEvent.META_CTRL_MASK or KeyEvent.META_ALT_MASK).inv())
        // Other actions are consumed when the down press would be, so they do not reach other
        // handlers.
        if (event.action != KeyEvent.ACTION_DOWN) return key != null || unicode != 0
        val modifiers = (if (event.isShiftPressed) SHIFT else 0) or
            (if (event.isAltPressed) ALT else 0) or
            (if (event.isCtrlPressed) CTRL else 0)
        when {
            key != null -> send { terminalEmulator.dispatchKey(modifiers, key) }
            // The COMBINING_ACCENT flag marks a dead key; the mask gives its accent.
            unicode and KeyCharacterMap.COMBINING_ACCENT != 0 -> {
                // A second dead key sends the first one alone.
                if (pendingDeadChar != 0) character(0, unicode and KeyCharacterMap.COMBINING_ACCENT_MASK)
                else pendingDeadChar = unicode and KeyCharacterMap.COMBINING_ACCENT_MASK
            }
            // Shift is dropped because the character already reflects it.
            unicode != 0 -> character(modifiers and SHIFT.inv(), unicode)
            else -> return false
        }
        return true
    }

    /** Sends [codePoint], combined with a pending dead key, or after it when the two do not combine. */
    fun character(modifiers: Int, codePoint: Int) {
        val dead = pendingDeadChar
        pendingDeadChar = 0
        // getDeadChar returns 0 when the accent and character do not combine.
        val combined = if (dead != 0) KeyCharacterMap.getDeadChar(dead, codePoint) else 0
        send {
            if (dead != 0 && combined == 0) terminalEmulator.dispatchCharacter(0, dead)
            terminalEmulator.dispatchCharacter(modifiers, if (combined != 0) combined else codePoint)
        }
    }

    private fun send(block: () -> Unit) {
        // Input is dispatched on the emulator's command executor, batched into one output.
        terminalEmulator.commands.execute { terminalEmulator.batchOutput(block) }
    }

    /**
     * Modifier bits passed with keys and characters.
     */
    companion object {
        const val SHIFT = 1
        const val ALT = 2
        const val CTRL = 4

        /** Android key codes and libvterm's VTermKey values. */
        val KEYS = mapOf(
            KeyEvent.KEYCODE_ENTER to 1,
            KeyEvent.KEYCODE_NUMPAD_ENTER to 1,
            KeyEvent.KEYCODE_TAB to 2,
            KeyEvent.KEYCODE_DEL to 3,
            KeyEvent.KEYCODE_ESCAPE to 4,
            KeyEvent.KEYCODE_DPAD_UP to 5,
            KeyEvent.KEYCODE_DPAD_DOWN to 6,
            KeyEvent.KEYCODE_DPAD_LEFT to 7,
            KeyEvent.KEYCODE_DPAD_RIGHT to 8,
            KeyEvent.KEYCODE_INSERT to 9,
            KeyEvent.KEYCODE_FORWARD_DEL to 10,
            KeyEvent.KEYCODE_MOVE_HOME to 11,
            KeyEvent.KEYCODE_MOVE_END to 12,
            KeyEvent.KEYCODE_PAGE_UP to 13,
            KeyEvent.KEYCODE_PAGE_DOWN to 14,
        ) + (0 until 12).associate { KeyEvent.KEYCODE_F1 + it to 257 + it }
    }
}
