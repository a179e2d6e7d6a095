/*
 * Bundles visible image slices with top row, cell size and a time value.
 */
package org.talrelix.terminal

internal data class ImageViewport(
    val top: Int,
    val slices: List<ImageSlice>,
    val cellWidth: Float,
    val cellHeight: Float,
    val now: Long,
    val attached: Boolean = true,
)
