/*
 * Links compose mode to the terminal. Starting clears the selection and then activates the mode.
 * Stopping commits the buffered text, sends it to the emulator as characters, and then deactivates
 * the mode. The composed text and the pending dead character are read straight from the compose
 * mode and the keyboard handler.
 */
package org.talrelix.terminal

import androidx.compose.runtime.MutableState

/**
 * Implementation of [ComposeController].
 */
class TerminalWithAccessibilityComposeController internal constructor(
    private val composeMode: ComposeMode,
    private val selectionController: TerminalSelectionController,
    private val terminalEmulator: TerminalEmulatorImpl,
    private val imeInputViewState: MutableState<ImeInputView?>,
    private val keyboardHandler: KeyboardHandler
) : ComposeController {

    override val isComposeModeActive: Boolean
        get() = composeMode.isActive

    override fun startComposeMode() {
        // The selection is cleared before activation, so composing never begins while a selection
        // is still shown.
        selectionController.clearSelection()
        composeMode.activate()
    }

    override fun stopComposeMode() {
        // When commit() returns null, nothing is sent, but the mode is still deactivated below.
        composeMode.commit()?.let { text ->
            // Send each code point of the committed text to the terminal
            terminalEmulator.commands.execute {
                terminalEmulator.batchOutput {
                    // Iterating by code point sends a surrogate pair as one character, so a
                    // two-char emoji is dispatched once, not twice.
                    text.codePoints().forEach { codePoint ->
                        terminalEmulator.dispatchCharacter(0, codePoint)
                    }
                }
            }
        }
        composeMode.deactivate()
    }

    override fun toggleComposeMode() {
        if (composeMode.isActive) {
            stopComposeMode()
        } else {
            startComposeMode()
        }
    }

    override fun syncImeShortcutInputMode(mode: ImeShortcutInputMode) {
        // When no IME view is attached, the call is skipped.
        imeInputViewState.value?.syncShortcutInputMode(mode)
    }

    override fun getComposedText(): String = composeMode.buffer
    override fun getPendingDeadChar(): Int = keyboardHandler.getPendingDeadChar()
}
