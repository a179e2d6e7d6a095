/*
 * Shows or hides the IME through currentInputView each time shouldShowIme flips. Review mode
 * blocks showing but not hiding, and a null view makes a run do nothing.
 */
package org.talrelix.terminal

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * Side effect that shows or hides the IME through [currentInputView]
 * whenever [shouldShowIme] changes.
 */
@Composable
internal fun ImeStateEffect(
    shouldShowIme: Boolean,
    currentInputView: ImeInputView?,
    imeInputViewState: MutableState<ImeInputView?>,
    isReviewModeState: MutableState<Boolean>,
) {
    // Keyed only on shouldShowIme, so a change to currentInputView or review mode alone doesn't
    // rerun this. For example, leaving review mode while shouldShowIme stays true won't show the
    // IME here.
    LaunchedEffect(shouldShowIme) {
        Log.d("Terminal", "IME state changed: shouldShowIme=$shouldShowIme (imeInputView=${imeInputViewState.value})")

        currentInputView?.let {
            if (shouldShowIme) {
                Log.d("Terminal", "Requesting IME for terminal editor")
                // Don't show the IME while in review mode.
                if (!isReviewModeState.value) {
                    it.showIme()
                }
            } else {
                Log.d("Terminal", "Hiding IME via InputMethodManager")
                it.hideIme()
                Log.d("Terminal", "IME hide completed")
            }
        }
    }
}
