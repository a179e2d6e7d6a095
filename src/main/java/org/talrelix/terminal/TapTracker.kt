package org.talrelix.terminal

import androidx.compose.ui.geometry.Offset

/**
 * Tracks recent tap position and timestamp for double-tap detection.
 */
internal class TapTracker {
    /**
     * Zero means no tap has been recorded yet.
     */
    var lastTimestamp = 0L
    var lastPosition = Offset.Zero
}
