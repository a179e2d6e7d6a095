/*
 * Turns each touch gesture on the terminal into one action. A press near a selection handle drags
 * that end of the selection. Otherwise the first events after the press choose between a tap, a
 * scroll or page swipe and a two-finger zoom, and when the long-press timeout passes first a
 * character selection starts. detectGestures runs one gesture per call inside a pointer-input
 * coroutine, and results leave through the given Compose state holders and callbacks. The shared
 * scrollJob holds the one running fling or edge scroll, so the next press can cancel it. cellAt
 * and cellCenter convert between pixels and logical columns of rows that may be reordered.
 */
package org.talrelix.terminal

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.ViewConfiguration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Handles one gesture on the terminal: tap, double tap, long-press selection, handle drag,
 * scrolling, page swipe and pinch zoom.
 */
internal class TerminalWithAccessibilityGestureHandler(
    private val density: Float,
    private val scrollJob: AtomicReference<Job?>,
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
    // How the press first resolves. A long press has no value here and shows up as null from the
    // timeout below.
    private enum class Start { TAP, DRAG, ZOOM }

    // Down events are taken even when already consumed. Any fling or edge scroll still running is
    // cancelled first, so touching the screen stops it.
    suspend fun AwaitPointerEventScope.detectGestures() {
        val down = awaitFirstDown(requireUnconsumed = false)
        scrollJob.get()?.cancel()
        // A handle hit takes priority over every other gesture. The press is consumed, and the
        // grabbed end is dragged with its cell's centre as the anchor rather than the finger's
        // position.
        selectionHandleAt(down.position)?.let { (line, col) ->
            down.consume()
            isDraggingHandleState.value = true
            selectionManager.grab(line, col)
            dragSelection(down.id, down.position, cellCenter(line, col))
            return
        }
        // Null when the finger stays down past the long-press timeout.
        val start = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            var result: Start? = null
            // The loop waits event by event. A second pressed pointer means zoom, and the first
            // pointer lifting or vanishing means tap. Moving farther than the touch slop, compared
            // squared, means drag, and anything else keeps waiting. The deciding event is read
            // here, so drag and zoom only see the events after it.
            while (result == null) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                result = when {
                    event.changes.count { it.pressed } > 1 -> Start.ZOOM
                    change == null || change.changedToUp() -> Start.TAP
                    (change.position - down.position).getDistanceSquared() > touchSlopSquared -> Start.DRAG
                    else -> null
                }
            }
            result
        }
        when (start) {
            // On a long press the selection starts in character mode at the pressed cell, with its
            // line given relative to the top visible line. It is then dragged with the finger
            // itself as the anchor.
            null -> {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                val (line, col) = cellAt(down.position)
                val snapshot = screenState.getSnapshot()
                selectionManager.startSelection(
                    line - screenState.visibleLineIndex(0), col, snapshot.cols, SelectionMode.CHARACTER, snapshot,
                    screenState.getScrollbackPosition(),
                )
                dragSelection(down.id, down.position, down.position)
            }
            // The tap's time is the time of the deciding event, which is what the double-tap test
            // compares.
            Start.TAP -> tap(down.position, currentEvent.changes.first().uptimeMillis)
            Start.DRAG -> drag(down.id, down.position)
            Start.ZOOM -> zoom()
        }
    }

    /** The line index and column of the cell under [position], in logical order. */
    private fun cellAt(position: Offset): Pair<Int, Int> {
        val snapshot = screenState.getSnapshot()
        // The screen row comes from y, clamped to the screen, and is then turned into a snapshot
        // line index. For example, y = 45 with 20 px rows gives row 2.
        val row = (position.y / baseCharHeight).toInt().coerceIn(0, snapshot.rows - 1)
        val line = screenState.visibleLineIndex(row)
        // The visual column is clamped to the screen width, so a touch past the right edge still
        // hits the last column.
        val visual = (position.x / baseCharWidth).toInt().coerceIn(0, snapshot.cols - 1)
        val cells = snapshot.line(line)?.cells ?: return line to visual
        // The visual column is capped to the row's cell count before the shaped row maps it to a
        // logical column. A row without cells or without shaping keeps the visual column, and on
        // right-to-left runs the two columns differ.
        return line to (textPaint.shaped(cells)?.logicalColumn(visual.coerceAtMost(cells.size - 1)) ?: visual)
    }

    /** The centre of the cell of [line] and logical column [col], at its visual column. */
    private fun cellCenter(line: Int, col: Int): Offset {
        // This is the inverse of cellAt: the logical column goes back through the shaped row to
        // its visual column, and the line is made relative to the top visible line. The half-cell
        // offsets give the cell's middle, e.g. visual 3 with 10 px cells gives x = 35.
        val visual = screenState.getSnapshot().line(line)?.cells?.let { textPaint.shaped(it)?.visualColumn(col) } ?: col
        return Offset((visual + 0.5f) * baseCharWidth, (line - screenState.visibleLineIndex(0) + 0.5f) * baseCharHeight)
    }

    /** The selection end whose handle (below the start's or the end's cell) is under [position]. */
    private fun selectionHandleAt(position: Offset): Pair<Int, Int>? {
        // Each handle sits one cell height below its end's cell centre and is hit within one cell
        // height. The start is tried first, so it wins when both are in reach. Example: with 20 px
        // rows and the end on screen row 0, the handle is at y = 30, so a touch at y = 45 hits and
        // one at y = 55 misses.
        val range = selectionManager.selectionRange ?: return null
        return listOf(range.getStartPosition(), range.getEndPosition()).firstOrNull { (line, col) ->
            val handle = cellCenter(line, col) + Offset(0f, baseCharHeight)
            (position - handle).getDistanceSquared() <= baseCharHeight * baseCharHeight
        }
    }

    // runCatching keeps a failed focus request from stopping the tap. The soft keyboard is shown
    // only when both keyboard flags are on.
    private fun tap(position: Offset, time: Long) {
        runCatching { focusRequester.requestFocus() }
        if (currentKeyboardEnabledState.value && currentShouldShowImeState.value) imeInputViewState.value?.showIme()
        val (line, col) = cellAt(position)
        val snapshot = screenState.getSnapshot()
        // A double tap needs an earlier recorded tap within the double-tap timeout and within
        // touch slop of its position. It selects the word under the finger and ends the selection
        // at once. It clears the recorded time so a third tap starts over, and it runs neither the
        // link callback nor the tap callback.
        if (tapTracker.lastTimestamp != 0L &&
            time - tapTracker.lastTimestamp <= viewConfiguration.doubleTapTimeoutMillis &&
            (position - tapTracker.lastPosition).getDistanceSquared() <= touchSlopSquared
        ) {
            tapTracker.lastTimestamp = 0L
            selectionManager.startSelection(
                line - screenState.visibleLineIndex(0), col, snapshot.cols, SelectionMode.WORD, snapshot,
                screenState.getScrollbackPosition(),
            )
            selectionManager.endSelection()
            return
        }
        // The single tap is recorded for the next double-tap test before any callback runs.
        tapTracker.lastTimestamp = time
        tapTracker.lastPosition = position
        val text = snapshot.line(line)?.cells?.columnText().orEmpty()
        // Only the first URL match whose range holds the tapped logical column is opened. The
        // plain tap callback runs whether or not a link was found.
        URL.findAll(text).firstOrNull { col in it.range }?.let { currentOnHyperlinkClickState.value(it.value) }
        currentOnTerminalTapState.value()
    }

    /** Moves the selection's moving end with the finger, scrolling at the edges, until it lifts. */
    private suspend fun AwaitPointerEventScope.dragSelection(id: PointerId, downPosition: Offset, anchor: Offset) {
        // Every cell reached is recorded with its time. At lift, resultAtRelease is given the lift
        // time and supplies the final end, or null to keep the last one.
        val filter = SelectionReleaseFilter<Pair<Int, Int>>()
        val width = size.width.toFloat()
        val height = size.height.toFloat()
        // The edge inset is 8 dp in pixels, e.g. 16 px at density 2. The edge reach passed below
        // is four insets.
        val inset = 8f * density
        // This value is shared with the scroll coroutine launched below, which keeps scrolling
        // while it is non-zero.
        var velocity = 0f
        var target = anchor
        // Each cell extended to is recorded at [time], on the pointer events' clock.
        fun extend(time: Long) {
            val (line, col) = cellAt(target).also { filter.record(it, time) }
            selectionManager.extendTo(line, col, screenState.getSnapshot())
        }
        // The magnifier shows from the press onward, with the finger at the press position and the
        // target at the anchor.
        showMagnifierState.value = true
        magnifierFingerPositionState.value = downPosition
        magnifierTargetPositionState.value = anchor
        while (true) {
            // The loop ends when the pointer is missing from an event or lifts. The final cell
            // then comes from the filter, not from the raw lift position.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: break
            if (change.changedToUp() || !change.pressed) {
                filter.resultAtRelease(change.uptimeMillis)?.let { (line, col) ->
                    selectionManager.extendTo(line, col, screenState.getSnapshot())
                }
                break
            }
            change.consume()
            // The target point comes from the finger, the press position and the anchor, passed
            // through selectionHandleDragPosition and then edgeReachPosition. Both get the view
            // size and the inset, and the second also gets a reach of four insets.
            target = edgeReachPosition(
                selectionHandleDragPosition(change.position, downPosition, anchor, width, height, inset),
                width, height, inset, 4 * inset,
            )
            extend(change.uptimeMillis)
            magnifierFingerPositionState.value = change.position
            magnifierTargetPositionState.value = target
            // The edge-scroll speed is computed from the finger's height in the view and two row
            // heights; zero means no scroll.
            velocity = selectionAutoScrollVelocity(change.position.y, height, 2 * baseCharHeight)
            // Only one scroll coroutine runs at a time. It moves one line in the direction of the
            // velocity's sign, extends the selection at the current time, and waits 1000 /
            // |velocity| ms, so a velocity of 20 scrolls a line every 50 ms. It keeps going while
            // the finger rests, since the velocity only changes on new events.
            if (velocity != 0f && scrollJob.get()?.isActive != true) {
                scrollJob.set(coroutineScope.launch {
                    while (velocity != 0f) {
                        screenState.scrollBy(velocity.sign.toInt())
                        extend(SystemClock.uptimeMillis())
                        delay((1000 / abs(velocity)).toLong())
                    }
                })
            }
        }
        // Zeroing the velocity ends the scroll loop at its next check, and the cancel also stops
        // it during its delay. The selection is then ended and the magnifier and handle flags are
        // reset.
        velocity = 0f
        scrollJob.get()?.cancel()
        selectionManager.endSelection()
        showMagnifierState.value = false
        isDraggingHandleState.value = false
    }

    /** A vertical drag scrolls the scrollback (with a fling); a horizontal swipe turns the page. */
    private suspend fun AwaitPointerEventScope.drag(id: PointerId, downPosition: Offset) {
        // The tracker gets every position, including the lift, so the fling uses the final motion.
        val tracker = VelocityTracker()
        var position = downPosition
        // This stays null until the first event seen here, then is fixed. The drag counts as
        // vertical when the total vertical travel from the press is at least the horizontal
        // travel, so ties count as vertical.
        var vertical: Boolean? = null
        isUserScrollingState.value = true
        // The pixel offset starts at the current scrollback position, so the drag continues from
        // the lines already shown.
        var offset = screenState.getScrollbackPosition() * baseCharHeight
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: break
            tracker.addPosition(change.uptimeMillis, change.position)
            position = change.position
            if (change.changedToUp() || !change.pressed) break
            change.consume()
            val delta = position - downPosition
            if (vertical == null) vertical = abs(delta.y) >= abs(delta.x)
            if (vertical == true) {
                // Each event moves the offset by the finger's own step, clamped between 0 and the
                // scrollback height. With 20 px rows, a 60 px drag down raises the scrollback
                // position by 3.
                offset = (offset + change.position.y - change.previousPosition.y)
                    .coerceIn(0f, screenState.getSnapshot().scrollback.size * baseCharHeight)
                scrollTo(offset)
            }
        }
        // A horizontal swipe turns the page and skips the fling: positive x sends 1 and anything
        // else sends -1. If the lift arrives before any direction was set, vertical is still null
        // and the fling path runs.
        val delta = position - downPosition
        if (vertical == false) {
            isUserScrollingState.value = false
            currentOnPageGestureState.value(if (delta.x > 0) 1 else -1)
            return
        }
        val velocity = tracker.calculateVelocity().y
        // The fling is stored in scrollJob so the next press cancels it. It snaps to the drag's
        // offset and is bounded to the scrollback height, so the decay stops at either end. The
        // finally clears the scrolling flag whether the decay finishes or is cancelled.
        scrollJob.set(coroutineScope.launch {
            try {
                scrollOffset.snapTo(offset)
                scrollOffset.updateBounds(0f, screenState.getSnapshot().scrollback.size * baseCharHeight)
                scrollOffset.animateDecay(velocity, exponentialDecay()) { scrollTo(value) }
            } finally {
                isUserScrollingState.value = false
            }
        })
    }

    // Converts the pixel offset to whole lines, rounding, and scrolls by the difference from the
    // current position. With 20 px rows, an offset of 130 gives 6.5, which rounds to 7, so from
    // position 5 it scrolls by 2.
    private fun scrollTo(offset: Float) {
        screenState.scrollBy((offset / baseCharHeight).roundToInt() - screenState.getScrollbackPosition())
    }

    /** Two fingers scale the drawing about their centroid until they lift. */
    private suspend fun AwaitPointerEventScope.zoom() {
        // The origin is the first event's centroid as a fraction of the view, e.g. (0.5, 0.25) at
        // half width and quarter height.
        isZoomingState.value = true
        val centroid = currentEvent.calculateCentroid()
        zoomOriginState.value = TransformOrigin(centroid.x / size.width, centroid.y / size.height)
        while (true) {
            val event = awaitPointerEvent()
            // The zoom lasts only while at least two pointers are pressed.
            if (event.changes.count { it.pressed } < 2) break
            event.changes.forEach { it.consume() }
            // Scale multiplies across events and is kept between 0.5 and 4, so doubling from 3
            // stops at 4. The pan keeps adding to the stored offset, and neither value is reset
            // when the fingers lift.
            zoomScaleState.value = (zoomScaleState.value * event.calculateZoom()).coerceIn(0.5f, 4f)
            zoomOffsetState.value += event.calculatePan()
        }
        isZoomingState.value = false
    }

    private companion object {
        /**
         * Links start with http, https, ftp or file followed by ://, and contain no whitespace,
         * angle brackets or quotes. They cannot end in . , ; : ! ? or ), so a period or closing
         * parenthesis right after a link is left out.
         */
        val URL = Regex("""(https?|ftp|file)://[^\s<>"']*[^\s<>"'.,;:!?)]""")
    }
}
