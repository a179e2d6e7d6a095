package org.talrelix.terminal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.ViewConfiguration
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Handles one gesture on the terminal: tap, double tap, long-press selection, handle drag,
 * scrolling, page swipe and pinch zoom.
 */
internal class TerminalWithAccessibilityGestureHandler(
    private val density: Float,
    private val scrollJob: Ref.ObjectRef<Job?>,
    private val tapTracker: TapTracker,
    private val viewConfiguration: ViewConfiguration,
    private val touchSlopSquared: Float,
    private val baseCharWidth: Float,
    private val screenState: TerminalScreenState,
    private val baseCharHeight: Float,
    private val selectionManager: SelectionManager,
    private val textPaint: TerminalTextPaint,
    private val haptic: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val scrollOffset: Animatable<Float, AnimationVector1D>,
    private val terminalEmulator: TerminalEmulatorImpl,
    private val focusRequester: FocusRequester,
    private val showMagnifierState: MutableState<Boolean>,
    private val magnifierFingerPositionState: MutableState<Offset>,
    private val magnifierTargetPositionState: MutableState<Offset>,
    private val isDraggingHandleState: MutableState<Boolean>,
    private val currentOnPageGestureState: State<(Int) -> Unit>,
    private val isUserScrollingState: MutableState<Boolean>,
    private val isZoomingState: MutableState<Boolean>,
    private val zoomOriginState: MutableState<TransformOrigin>,
    private val zoomScaleState: MutableState<Float>,
    private val zoomOffsetState: MutableState<Offset>,
    private val currentOnHyperlinkClickState: State<(String) -> Unit>,
    private val currentKeyboardEnabledState: State<Boolean>,
    private val currentShouldShowImeState: State<Boolean>,
    private val imeInputViewState: MutableState<ImeInputView?>,
    private val currentOnTerminalTapState: State<() -> Unit>,
) {
    suspend fun AwaitPointerEventScope.detectGestures() {
        TODO("Gestures")
    }
}
