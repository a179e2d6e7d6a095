package org.talrelix.terminal

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * A normalized image drawn into a terminal text line.
 */
internal data class ImageSlice(
    val asset: ImageAsset,
    val left: Int,
    val right: Int,
    val sourceRow: Int,
    val rows: Int,
    val sourceCol: Int,
    val columns: Int,
    val crop: Rect,
    val z: Int,
    val offsetX: Int = 0,
    val offsetY: Int = 0,
    val renderWidth: Float = columns.toFloat(),
    val renderHeight: Float = rows.toFloat(),
    val naturalSize: Boolean = false
) {
    /**
     * Natural size draws the crop at one pixel per pixel, ignoring cell size.
     */
    fun targetWidth(cellWidth: Float): Float =
        if (naturalSize) crop.width().toFloat() else renderWidth * cellWidth

    fun targetHeight(cellHeight: Float): Float =
        if (naturalSize) crop.height().toFloat() else renderHeight * cellHeight

    fun draw(canvas: Canvas, row: Int, cellWidth: Float, cellHeight: Float) {
        // Subscribe this canvas to animation ticks
        asset.presentation.redraw
        // Read one frame snapshot for the whole draw call.
        val frame = asset.presentation.frame

        frame.drawable?.let { drawable ->
            canvas.save()
            canvas.clipRect(
                left * cellWidth,
                row * cellHeight,
                right * cellWidth,
                (row + 1) * cellHeight
            )
            // Animated: stretch the whole asset into the slice box so the
            // crop/offset geometry maps onto a drawable whose bounds are the
            // asset size.
            val scaleX = targetWidth(cellWidth) / crop.width()
            // Scale is target size per crop pixel, e.g. 4 rows of 20 px over an 80 px crop gives
            // 1.0.
            val scaleY = targetHeight(cellHeight) / crop.height()
            canvas.translate(
                (left - sourceCol) * cellWidth + offsetX - crop.left * scaleX,
                (row - sourceRow) * cellHeight + offsetY - crop.top * scaleY
            )
            canvas.scale(scaleX, scaleY)
            // In asset pixels the crop is the target box, so pixels outside it never show, as on the
            // bitmap path.
            canvas.clipRect(crop)
            // Bounds are the full asset size; the scale above maps asset pixels onto the slice, so
            // the crop is shown through the clips.
            drawable.setBounds(0, 0, asset.width, asset.height)
            drawable.draw(canvas)
            canvas.restore()
            return
        }

        // With neither a drawable nor a bitmap, nothing is drawn.
        val bitmap = frame.bitmap ?: return
        val targetWidth = targetWidth(cellWidth)
        val targetHeight = targetHeight(cellHeight)
        val scaleX = targetWidth / crop.width()
        val scaleY = targetHeight / crop.height()
        // Origin of the whole asset: shift back to the image's first cell, add the offset, then
        // move left by the scaled crop edge.
        val left = (left - sourceCol) * cellWidth + offsetX - crop.left * scaleX
        val top = (row - sourceRow) * cellHeight + offsetY - crop.top * scaleY
        canvas.save()
        // Limit drawing to this slice's own cells in the current text row.
        canvas.clipRect(
            this.left * cellWidth,
            row * cellHeight,
            right * cellWidth,
            (row + 1) * cellHeight
        )
        // Second clip trims to the target box, so pixels outside the crop never show even when the
        // cells are wider.
        canvas.clipRect(
            (this.left - sourceCol) * cellWidth + offsetX,
            (row - sourceRow) * cellHeight + offsetY,
            (this.left - sourceCol) * cellWidth + offsetX + targetWidth,
            (row - sourceRow) * cellHeight + offsetY + targetHeight
        )
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(left, top, left + asset.width * scaleX, top + asset.height * scaleY),
            Paint(Paint.FILTER_BITMAP_FLAG)
        )
        canvas.restore()
    }
}
