package org.talrelix.terminal

import androidx.compose.runtime.State

/**
 * Passes the current IME visibility to the latest visibility callback.
 */
internal suspend fun notifyVisibilityCallback(
    imeVisible: Boolean,
    currentVisibilityCallbackState: State<(Boolean) -> Unit>,
) {
    // Reads the state at call time, so the newest callback is used even if it changed after this
    // function was set up.
    currentVisibilityCallbackState.value(imeVisible)
}
