@file:JvmName("TerminalInversionKt")

package org.talrelix.terminal

import android.graphics.RectF
import androidx.compose.ui.graphics.Color

/**
 * True when a cell has no explicit colors, i.e. both its background and
 * foreground are unspecified.
 */
fun inverseSelection(background: Color, foreground: Color): Boolean =
  background == Color.Unspecified && foreground == Color.Unspecified

/**
 * Clamps [col] to the line and snaps it back to the leading column of a
 * wide cell, whose trailing half has width 0.
 */
fun cursorLeadColumn(line: TerminalLine, col: Int): Int {
  // An empty line clamps to column 0 instead of -1.
  var c = col.coerceIn(0, (line.cells.size - 1).coerceAtLeast(0))
  // Steps left across trailing halves until it reaches the wide cell's leading column.
  while (c > 0 && line.cells.width(c) == 0) c--
  return c
}

/**
 * The text cursor's outline within its cell. [BLOCK] is the full cell
 * ([cellColumns] wide, so a cursor on a wide glyph covers it); [UNDERLINE]
 * spans the same width along the bottom of the cell; [BAR_LEFT] is a thin
 * bar. [rtl] mirrors the bar so it sits on the cell's right edge.
 */
fun cursorBounds(
  row: Int,
  visualColumn: Int,
  cellColumns: Int,
  charWidth: Float,
  charHeight: Float,
  shape: CursorShape,
  rtl: Boolean,
): RectF {
  val left = visualColumn * charWidth
  val top = row * charHeight
  val width = cellColumns * charWidth
  return when (shape) {
    CursorShape.BLOCK -> RectF(left, top, left + width, top + charHeight)
    CursorShape.UNDERLINE -> RectF(
      left,
      top + charHeight * 0.85f,
      left + width,
      top + charHeight,
    )
    CursorShape.BAR_LEFT -> {
      // For a two-column cell 10 px wide, an rtl bar starts at left + 20 - 1.5 and ends at the
      // cell's right edge.
      val barLeft = if (rtl) left + width - charWidth * 0.15f else left
      RectF(barLeft, top, barLeft + charWidth * 0.15f, top + charHeight)
    }
  }
}
