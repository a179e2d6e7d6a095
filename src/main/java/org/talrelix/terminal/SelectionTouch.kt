package org.talrelix.terminal

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * One axis of [selectionHandleDragPosition]. At the pressed position [down] the result is the
 * clamped [target]; moving toward either end it is interpolated between the target and that end
 * of [length], reaching the end within a margin of at most [inset] (or a quarter of [length]).
 */
private fun selectionHandleDragPositionAxis(
    inset: Float,
    value: Float,
    down: Float,
    target: Float,
    length: Float
): Float {
    // An empty axis maps everything to 0 and avoids dividing by a zero length.
    if (length <= 0f) return 0f
    val anchor = down.coerceIn(0f, length)
    val dead = minOf(inset, length / 4f)
    // The dead margin shrinks to half the distance to the press point so the ramp keeps some span.
    val zoneStart = minOf(dead, anchor / 2f)
    val zoneEnd = maxOf(length - dead, (length + anchor) / 2f)
    val clampedTarget = target.coerceIn(0f, length)
    return when {
        // A handle pressed but not moved stays exactly on its target.
        value == anchor -> clampedTarget
        value < anchor -> when (anchor) {
            // When the press is at the very start there is no ramp, so any leftward movement lands
            // on 0.
            zoneStart -> 0f
            else -> clampedTarget * ((value - zoneStart) / (anchor - zoneStart)).coerceIn(0f, 1f)
        }
        // Same for a press at the far end: any rightward movement lands on the end.
        zoneEnd == anchor -> length
        else -> clampedTarget + (length - clampedTarget) *
            ((value - anchor) / (zoneEnd - anchor)).coerceIn(0f, 1f)
    }
}

/**
 * [selectionHandleDragPositionAxis] applied independently to x (across [width]) and y (across
 * [height]).
 */
fun selectionHandleDragPosition(
    position: Offset,
    down: Offset,
    anchor: Offset,
    width: Float,
    height: Float,
    inset: Float
): Offset = Offset(
    x = selectionHandleDragPositionAxis(inset, position.x, down.x, anchor.x, width),
    y = selectionHandleDragPositionAxis(inset, position.y, down.y, anchor.y, height)
)

/**
 * Maps [value] on an axis of [length] so that positions within a small margin of either end snap
 * to that end, positions in the transition zone are stretched to cover the snapped part, and the
 * middle is passed through unchanged.
 */
fun edgeReachAxis(value: Float, length: Float, inset: Float, transition: Float): Float {
    if (length <= 0f) return 0f
    // Reach is capped at half the length so both edge zones fit without overlapping.
    val reach = minOf(transition, length / 2f)
    val taper = minOf(inset, reach / 2f)
    val clamped = value.coerceIn(0f, length)
    return when {
        reach <= 0f || taper <= 0f -> clamped
        clamped <= taper -> 0f
        // Example: reach 40, taper 10, value 25 maps to 15 * 40 / 30 = 20.
        clamped < reach -> (clamped - taper) * reach / (reach - taper)
        clamped <= length - reach -> clamped
        // Mirrors the start-edge mapping for the far end.
        clamped < length - taper -> length - edgeReachAxis(length - clamped, length, inset, transition)
        else -> length
    }
}

/** [edgeReachAxis] applied independently to x (across [width]) and y (across [height]). */
fun edgeReachPosition(position: Offset, width: Float, height: Float, inset: Float, transition: Float): Offset =
    Offset(
        x = edgeReachAxis(position.x, width, inset, transition),
        y = edgeReachAxis(position.y, height, inset, transition)
    )

/**
 * Auto-scroll speed for a drag at [y] in a viewport of [height] with edge zone [edge]. Returns a
 * positive value inside the top zone and a negative one inside the bottom zone, growing linearly
 * from 5 at the zone's inner border to 30 at the edge, and `0` elsewhere or when the viewport or
 * zone is empty.
 */
fun selectionAutoScrollVelocity(y: Float, height: Float, edge: Float): Float {
    if (height <= 0f || edge <= 0f) return 0f
    // Capped at half the height so the top and bottom zones don't overlap.
    val effective = minOf(edge, height / 2f)
    return when {
        // Example: edge 100, y 0 gives 30; y 50 gives 17.5; y just under 100 approaches 5.
        y < effective -> 5f + 25f * (1f - y.coerceAtLeast(0f) / effective)
        y > height - effective -> -(5f + 25f * (1f - (height - y).coerceAtLeast(0f) / effective))
        else -> 0f
    }
}

/**
 * Top-left corner of the source area shown in a loupe of [loupeSize] px at [scale]x, centered on
 * [target].
 */
fun magnifierSourceTopLeft(target: Offset, loupeSize: Float, scale: Float): Offset {
    // The loupe shows loupeSize / scale source pixels, so half of that is subtracted to center it.
    return target - Offset(loupeSize / (2f * scale), loupeSize / (2f * scale))
}

/**
 * Bounds, scaled by [scale], of the cell containing [target] relative to the source area that
 * starts at [sourceTopLeft].
 */
fun magnifiedCellBounds(target: Offset, cellWidth: Float, cellHeight: Float, sourceTopLeft: Offset, scale: Float): Rect {
    // Truncation toward zero picks the cell index for non-negative coordinates.
    val col = (target.x / cellWidth).toInt()
    val row = (target.y / cellHeight).toInt()
    val left = (col * cellWidth - sourceTopLeft.x) * scale
    val top = (row * cellHeight - sourceTopLeft.y) * scale
    return Rect(
        left = left,
        top = top,
        right = left + cellWidth * scale,
        bottom = top + cellHeight * scale
    )
}
