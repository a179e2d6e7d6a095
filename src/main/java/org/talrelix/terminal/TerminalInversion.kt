@file:JvmName("TerminalInversionKt")

package org.talrelix.terminal

import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import androidx.compose.ui.graphics.Color

/**
 * Draws a line with selected cells inverted using Canvas clipping.
 *
 * The mask Path accumulates, across all rendered rows, the union of every
 * selected cell plus the text cursor's cell. DIFFERENCE-clipping to that
 * Path lets the normal (un-inverted) draw run everywhere but selection and
 * cursor; re-drawing inside that Path using a ColorMatrixColorFilter layer
 * produces the inverse, and a second clip of the identical Path scopes
 * that layer back onto exactly those cells.
 */
internal class TerminalInversion {
  private val mask = Path()
  private val cursorMask = Path()
  private val layerBounds = RectF()

  private val invertPaint = Paint().apply {
    // Each channel becomes 255 minus itself while alpha passes through unchanged, so the layer
    // draws the RGB inverse of whatever content paints under it.
    colorFilter = ColorMatrixColorFilter(
      floatArrayOf(
        -1f, 0f, 0f, 0f, 255f,
        0f, -1f, 0f, 0f, 255f,
        0f, 0f, -1f, 0f, 255f,
        0f, 0f, 0f, 1f, 0f,
      ),
    )
  }

  /**
   * Clears the mask before a new batch of rows is accumulated.
   *
   * [rewind] empties the path but keeps its internal storage allocated,
   * so a later [selectLine] refills an already sized path.
   */
  fun reset() {
    mask.rewind()
  }

  /**
   * Unions the selection on row [selectionRow] into the mask via run-length
   * merging: consecutive selected cells coalesce into one [Path.addRect]
   * call, so an unbroken run of N selected cells costs one rect instead of
   * N.
   */
  fun selectLine(
    line: TerminalLine,
    row: Int,
    selectionRow: Int,
    selection: SelectionManager?,
    shaped: ShapedLine?,
    charWidth: Float,
    charHeight: Float,
  ) {
    // With no selection range the mask keeps whatever earlier rows added; this row contributes
    // nothing.
    if (selection?.selectionRange == null) return

    // Run-length merge over rendered (visual) positions: extend the open run
    // while each cell is selected, and flush it the moment one isn't.
    // Selection and width are looked up by logical column, mapped from the
    // visual position via logicalColumn when the line is shaped.
    val cells = line.cells
    var runStart = -1
    // runEnd is exclusive and counts visual columns, so a selected wide cell at visual 3 gives a
    // rect from 3 to 5.
    var runEnd = 0

    fun flush() {
      if (runStart >= 0) {
        mask.addRect(
          runStart * charWidth,
          row * charHeight,
          runEnd * charWidth,
          (row + 1) * charHeight,
          Path.Direction.CW,
        )
      }
      // Flushing clears runStart, so calling flush twice in a row never adds the same rect twice.
      runStart = -1
    }

    for (visual in 0 until cells.size) {
      val col = shaped?.logicalColumn(visual) ?: visual
      val width = cells.width(col)
      // Skipping a zero-width half neither extends nor breaks the open run; the run's end already
      // covers it.
      if (width == 0) continue // trailing half of a wide cell, carries no flag of its own
      // A wide cell counts as selected if either of its halves is.
      val selected = selection.isCellSelected(selectionRow, col, line) ||
        (width == 2 && selection.isCellSelected(selectionRow, col + 1, line))
      if (selected) {
        if (runStart < 0) runStart = visual
        runEnd = visual + width
      } else {
        flush()
      }
    }
    // Closes a run that reaches the end of the line, which the loop never flushes on its own.
    flush()
  }

  /**
   * Folds a standalone cursor rectangle into the same mask via XOR, so a
   * cursor over already selected cells toggles them back to normal.
   */
  fun cursor(rect: RectF) {
    cursorMask.rewind()
    cursorMask.addRect(rect, Path.Direction.CW)
    // XOR rather than UNION keeps selected cells under the cursor out of the mask, so inverting
    // twice cancels out and they draw normally.
    val changed = mask.op(cursorMask, Path.Op.XOR)
    // Throws IllegalStateException whenever Path.op reports that it could not compute the result.
    check(changed)
  }

  /**
   * Renders [content] once normally (excluding selected cells + cursor),
   * then once more inside the mask through the inverting layer. An empty
   * [mask] skips the inverted pass and renders [content] once.
   */
  fun draw(canvas: Canvas, content: () -> Unit) {
    if (mask.isEmpty) {
      content()
      return
    }

    val firstSave = canvas.save()
    try {
      // The Region.Op overload of clipPath is deprecated; DIFFERENCE is the op being asked for
      // here.
      @Suppress("DEPRECATION")
      canvas.clipPath(mask, Region.Op.DIFFERENCE)
      content()
    } finally {
      // The first clip has to be undone before the second pass, because both clips narrow the same
      // canvas.
      canvas.restoreToCount(firstSave)
    }

    mask.computeBounds(layerBounds, true)
    val secondSave = canvas.save()
    try {
      canvas.clipPath(mask)
      // saveLayer sits after clipPath, so the restore composites the layer through invertPaint
      // inside the mask only.
      canvas.saveLayer(layerBounds, invertPaint)
      content()
    } finally {
      canvas.restoreToCount(secondSave)
    }
  }
}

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
