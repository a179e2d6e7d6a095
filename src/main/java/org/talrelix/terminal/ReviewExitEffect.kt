package org.talrelix.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Side effect that hides the IME and focuses the review area when entering
 * review mode, and restores focus and IME visibility after leaving it.
 */
@Composable
internal fun ReviewExitEffect(
    imeVisible: Boolean,
    reviewFocusRequester: FocusRequester,
    keyboardEnabled: Boolean,
    shouldShowIme: Boolean,
    isReviewModeState: MutableState<Boolean>,
    restoreAfterReviewState: MutableState<Boolean>,
    imeInputViewState: MutableState<ImeInputView?>,
    reviewExitedByKeyState: MutableState<Boolean>,
) {
    // Reruns on every change of these keys, so the non-review branch also runs when IME visibility
    // or keyboard settings change outside review mode; flags are then already false and nothing is
    // restored.
    LaunchedEffect(isReviewModeState.value, imeVisible, keyboardEnabled, shouldShowIme) {
        if (isReviewModeState.value) {
            // Transitioning TO review mode - restore IME when returning; a later run with the IME
            // hidden by review keeps the saved true.
            restoreAfterReviewState.value = restoreAfterReviewState.value || imeVisible
            imeInputViewState.value?.hideIme()
            // Small delay to ensure IME hide completes
            delay(100)
            // Move focus to the review area.
            try {
                // requestFocus throws IllegalStateException if the requester is not attached to a
                // focusable node.
                reviewFocusRequester.requestFocus()
            } catch (e: IllegalStateException) {
                // Ignored if the review area cannot take focus.
            }
        } else {
            // Focus returns to the input view when the IME was up before review or review was left
            // by a key.
            if (keyboardEnabled && (restoreAfterReviewState.value || reviewExitedByKeyState.value)) {
                imeInputViewState.value?.requestFocus()
                // Only show the IME again if it was visible before review mode and review wasn't left by a key
                if (shouldShowIme && restoreAfterReviewState.value && !reviewExitedByKeyState.value) {
                    imeInputViewState.value?.showIme()
                }
            }
            // Reset flags
            restoreAfterReviewState.value = false
            // Cleared on every non-review run so a later exit doesn't reuse stale state.
            reviewExitedByKeyState.value = false
        }
    }
}
