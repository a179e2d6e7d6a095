/*
 * Wraps one row's PackedCells; the nested Cell data class describes a single cell with its
 * character, combining characters, colours, style flags and width, defaulting to white on black.
 */
package org.talrelix.terminal

import androidx.compose.ui.graphics.Color

/**
 * One terminal row: its columns packed by [PackedCells].
 */
class TerminalLine(val cells: PackedCells) {
    data class Cell(
        val char: Char,
        val combiningChars: List<Char> = emptyList(),
        val fgColor: Color = Color.White,
        val bgColor: Color = Color.Black,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val underline: Int = 0,
        val blink: Boolean = false,
        val reverse: Boolean = false,
        val strike: Boolean = false,
        val width: Int = 1,
    )
}
