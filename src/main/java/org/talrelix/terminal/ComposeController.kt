package org.talrelix.terminal

/** Compose mode (text gathered before it is sent) and IME settings, handed to the app. */
interface ComposeController {
    val isComposeModeActive: Boolean
    fun startComposeMode()
    fun stopComposeMode()
    fun toggleComposeMode()
    fun syncImeShortcutInputMode(mode: ImeShortcutInputMode)
    /**
     * The text gathered while compose mode is on, not yet sent.
     */
    fun getComposedText(): String
    fun getPendingDeadChar(): Int
}
