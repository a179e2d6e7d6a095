package org.talrelix.terminal

/**
 * Configures how the terminal's IME editor state interacts with hardware
 * shortcuts on external keyboards.
 */
enum class ImeShortcutInputMode {
    /**
     * Ordinary Android IME behavior.
     */
    DISABLED,

    /**
     * Reports a null input type to the IME so hardware shortcuts reach the terminal.
     */
    TYPE_NULL,

    /**
     * Preserves shortcut delivery with ASCII editor state, at the cost of
     * CJK input support on the terminal.
     */
    FORCE_ASCII,
}
