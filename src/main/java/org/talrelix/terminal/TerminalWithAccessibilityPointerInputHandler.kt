/*
 * Turns raw pointer input on the terminal into gesture handling. A new gesture handler is built
 * for each gesture, and every handler gets the same settings, the same state holders and the same
 * callbacks. Shared values live outside the per-gesture handler: the tap tracker, the scroll job
 * reference and the Compose states. That way scrolling, zooming, the magnifier and taps can carry
 * over from one gesture to the next. All gestures run inside one coroutine scope, so work a
 * handler launches can outlive the gesture that started it.
 */
package org.talrelix.terminal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Density
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

/**
 * Pointer input handler for the terminal: runs the gesture handler once per
 * gesture inside a coroutine scope that lives as long as the pointer input.
 */
internal class TerminalWithAccessibilityPointerInputHandler(
    private val viewConfiguration: ViewConfiguration,
    private val density: Density,
    private val tapTracker: TapTracker,
    private val baseCharWidth: Float,
    private val screenState: TerminalScreenState,
    private val baseCharHeight: Float,
    private val selectionManager: SelectionManager,
    private val textPaint: TerminalTextPaint,
    private val haptic: HapticFeedback,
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
) : PointerInputEventHandler {
    // Runs for as long as the pointer input is active. The slop value and the scroll job reference
    // are made once per run, and every gesture shares them.
    override suspend fun PointerInputScope.invoke() {
        // Squaring the slop lets it be checked against a squared distance with no square root. For
        // example, a touch slop of 8 px gives 64.
        val touchSlopSquared =
            viewConfiguration.touchSlop * viewConfiguration.touchSlop
        // Holds the current scroll job, shared across gestures.
        val scrollJob = AtomicReference<Job?>()

        // The handler gets this scope as its coroutineScope, so any job it launches, such as a
        // scroll, is tied to the pointer input and not to one gesture. coroutineScope does not
        // return until all of those children finish.
        coroutineScope {
            // awaitEachGesture runs this block once per gesture. After each pass it waits for
            // every pointer to be lifted before it starts the next one.
            awaitEachGesture {
                // The handler is rebuilt for each gesture, so nothing in the instance carries
                // over. What must persist is passed in: scrollJob, tapTracker and the State
                // holders.
                TerminalWithAccessibilityGestureHandler(
                    density = density,
                    scrollJob = scrollJob,
                    tapTracker = tapTracker,
                    viewConfiguration = viewConfiguration,
                    touchSlopSquared = touchSlopSquared,
                    baseCharWidth = baseCharWidth,
                    screenState = screenState,
                    baseCharHeight = baseCharHeight,
                    selectionManager = selectionManager,
                    textPaint = textPaint,
                    haptic = haptic,
                    coroutineScope = this@coroutineScope,
                    scrollOffset = scrollOffset,
                    terminalEmulator = terminalEmulator,
                    focusRequester = focusRequester,
                    showMagnifierState = showMagnifierState,
                    magnifierFingerPositionState = magnifierFingerPositionState,
                    magnifierTargetPositionState = magnifierTargetPositionState,
                    isDraggingHandleState = isDraggingHandleState,
                    currentOnPageGestureState = currentOnPageGestureState,
                    isUserScrollingState = isUserScrollingState,
                    isZoomingState = isZoomingState,
                    zoomOriginState = zoomOriginState,
                    zoomScaleState = zoomScaleState,
                    zoomOffsetState = zoomOffsetState,
                    currentOnHyperlinkClickState = currentOnHyperlinkClickState,
                    currentKeyboardEnabledState = currentKeyboardEnabledState,
                    currentShouldShowImeState = currentShouldShowImeState,
                    imeInputViewState = imeInputViewState,
                    currentOnTerminalTapState = currentOnTerminalTapState,
                ).run {
                    // run makes the new handler the receiver. detectGestures then runs within the
                    // current gesture, and its return ends that pass of awaitEachGesture.
                    detectGestures()
                }
            }
        }
    }
}
