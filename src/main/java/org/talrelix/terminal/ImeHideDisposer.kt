package org.talrelix.terminal

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposer that hides the IME when the Terminal composable is removed from the
 * composition.
 */
internal class ImeHideDisposer(
    private val currentInputView: ImeInputView?,
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("Terminal", "Disposing Terminal - hiding IME")
        // A null input view means there is no IME to hide, so disposal only logs.
        currentInputView?.hideIme()
    }
}
