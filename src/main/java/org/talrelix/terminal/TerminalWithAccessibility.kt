/*
 * Builds the terminal view. Per-emulator state (screen state, paint, selection, compose mode,
 * keyboard handler, a hidden IME input view) is remembered and handed to effects, to three
 * controllers the app receives, and to one pointer handler. A cell's size comes from the advance
 * of "M" and the font spacing, and the box size divided by it gives the rows and columns the
 * emulator is resized to. Each frame drawTerminal paints rows, images, the inverted selection and
 * cursor, and compose text; selection handles and the magnifier reuse the same drawing. Review
 * mode adds an overlay that exposes the visible text and is left with Escape.
 */
package org.talrelix.terminal

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * The terminal view: draws [terminalEmulator]'s screen and takes touch, keyboard and IME input for it.
 * The IME is wanted while both [keyboardEnabled] and [showSoftKeyboard] hold. The controllers are
 * handed to the app through [onScrollController], [onSelectionController] and [onComposeController].
 */
@Composable
fun TerminalWithAccessibility(
    terminalEmulator: TerminalEmulator,
    modifier: Modifier = Modifier,
    keyboardEnabled: Boolean = true,
    showSoftKeyboard: Boolean = true,
    onTerminalTap: () -> Unit = {},
    onHyperlinkClick: (String) -> Unit = {},
    onPageGesture: (Int) -> Unit = {},
    onImeVisibilityChanged: (Boolean) -> Unit = {},
    reviewMode: Boolean = false,
    onScrollController: (ScrollController) -> Unit = {},
    onSelectionController: (SelectionController) -> Unit = {},
    onComposeController: (ComposeController) -> Unit = {},
    typeface: Typeface = Typeface.MONOSPACE,
    fontSize: TextUnit = 14.sp,
) {
    // The cast holds because the factory for the sealed interface returns a TerminalEmulatorImpl.
    val emulator = terminalEmulator as TerminalEmulatorImpl
    val density = LocalDensity.current
    val screenState = remember(emulator) { TerminalScreenState(emulator) }
    val textPaint = remember { TerminalTextPaint() }
    val selectionManager = remember { SelectionManager() }
    val composeMode = remember { ComposeMode() }
    // Keyed on the emulator so a new emulator gets a new screen state and keyboard handler, while
    // the paint, selection and compose state are kept.
    val keyboardHandler = remember(emulator) { KeyboardHandler(emulator) }
    val inversion = remember { TerminalInversion() }
    val scope = rememberCoroutineScope()
    val scrollOffset = remember { Animatable(0f) }
    val resizeGeneration = remember { AtomicLong() }
    val focusRequester = remember { FocusRequester() }
    val reviewFocusRequester = remember { FocusRequester() }
    val context = LocalContext.current
    // The same instance is what the AndroidView below shows and what the effects and controllers
    // receive through this state.
    val imeInputViewState = remember { mutableStateOf<ImeInputView?>(ImeInputView(context, emulator, keyboardHandler, composeMode)) }
    val cursorBlinkVisibleState = remember { mutableStateOf(true) }
    val isReviewModeState = remember { mutableStateOf(reviewMode) }
    val restoreAfterReviewState = remember { mutableStateOf(false) }
    val reviewExitedByKeyState = remember { mutableStateOf(false) }
    val showMagnifierState = remember { mutableStateOf(false) }
    val magnifierFingerPositionState = remember { mutableStateOf(Offset.Zero) }
    val magnifierTargetPositionState = remember { mutableStateOf(Offset.Zero) }
    val isDraggingHandleState = remember { mutableStateOf(false) }
    val isUserScrollingState = remember { mutableStateOf(false) }
    val isZoomingState = remember { mutableStateOf(false) }
    val zoomOriginState = remember { mutableStateOf(TransformOrigin.Center) }
    val zoomScaleState = remember { mutableStateOf(1f) }
    val zoomOffsetState = remember { mutableStateOf(Offset.Zero) }
    // Font size in pixels, reset whenever fontSize or density changes; a finished pinch multiplies
    // it.
    val fontSizeState = remember(fontSize, density) { mutableFloatStateOf(with(density) { fontSize.toPx() }) }
    val sizeState = remember { mutableStateOf(IntSize.Zero) }

    val fontPx = fontSizeState.floatValue
    // The paint's typeface and size are set only here, and the cell size is recomputed only when
    // the typeface or pixel size changes.
    val (baseCharWidth, baseCharHeight) = remember(typeface, fontPx) {
        textPaint.typeface = typeface
        textPaint.textSize = fontPx
        textPaint.measureText("M") to textPaint.fontSpacing
    }
    // Baseline offset from a row's top: ascent is negative, so an ascent of -13 puts the text 13
    // px down.
    val baseline = -textPaint.fontMetrics.ascent
    val shouldShowIme = keyboardEnabled && showSoftKeyboard
    val imeVisible = WindowInsets.ime.getBottom(density) > 0
    // Scroll range in pixels, so 100 scrollback lines at 20 px give 2000; it is derived so it
    // follows new snapshots.
    val maxScroll = remember(baseCharHeight) { derivedStateOf { screenState.snapshot.scrollback.size * baseCharHeight } }

    val clipboardManager = LocalClipboardManager.current
    // Controllers are rebuilt when the measurements they use change, and the LaunchedEffects below
    // pass each new one to the app.
    val scrollController = remember(screenState, baseCharHeight) {
        TerminalScrollController(screenState, scope, scrollOffset, maxScroll, baseCharHeight)
    }
    val selectionController = remember(screenState, baseCharWidth) {
        TerminalSelectionController(selectionManager, screenState, textPaint, baseCharWidth, clipboardManager)
    }
    val composeController = remember(selectionController) {
        TerminalWithAccessibilityComposeController(composeMode, selectionController, emulator, imeInputViewState, keyboardHandler)
    }
    LaunchedEffect(scrollController) { onScrollController(scrollController) }
    LaunchedEffect(selectionController) { onSelectionController(selectionController) }
    LaunchedEffect(composeController) { onComposeController(composeController) }

    // A local copy, so Escape can leave review mode while the parameter keeps its value.
    LaunchedEffect(reviewMode) { isReviewModeState.value = reviewMode }
    CursorBlinkEffect(screenState, cursorBlinkVisibleState)
    CursorContextEffect(screenState, imeInputViewState)
    ImeStateEffect(shouldShowIme, imeInputViewState.value, imeInputViewState, isReviewModeState)
    ReviewExitEffect(
        imeVisible, reviewFocusRequester, keyboardEnabled, shouldShowIme, isReviewModeState,
        restoreAfterReviewState, imeInputViewState, reviewExitedByKeyState,
    )
    // The effect calls the latest callback without restarting when only the lambda changes.
    val currentVisibilityCallbackState = rememberUpdatedState(onImeVisibilityChanged)
    LaunchedEffect(imeVisible) { notifyVisibilityCallback(imeVisible, currentVisibilityCallbackState) }
    DisposableEffect(emulator) { ImageStoreDisposer(emulator) }
    DisposableEffect(imeInputViewState.value) { ImeHideDisposer(imeInputViewState.value) }
    DisposableEffect(textPaint) { TextPaintDisposer(textPaint) }
    DisposableEffect(resizeGeneration) { ResizeGenerationDisposer(resizeGeneration) }

    // The emulator is resized to the cells that fit; a resize of an older generation is dropped.
    LaunchedEffect(sizeState.value, baseCharWidth, baseCharHeight) {
        val size = sizeState.value
        // Nothing is resized until the font has measured to a positive size, which also avoids
        // dividing by zero.
        if (baseCharWidth <= 0f || baseCharHeight <= 0f) return@LaunchedEffect
        // Whole cells only: 610 px at 20 px per row gives 30 rows, and 1080 px at 9 px per column
        // gives 120 columns.
        val rows = (size.height / baseCharHeight).toInt()
        val cols = (size.width / baseCharWidth).toInt()
        val generation = resizeGeneration.incrementAndGet()
        // The generation is compared when the posted task runs, so if the size changed again
        // meanwhile the older request is dropped; emulator.resize then posts its own task.
        emulator.commands.execute { if (generation == resizeGeneration.get()) emulator.resize(rows, cols) }
    }
    // The image store decodes what the placeholders on screen show, again after each graphics command; an
    // animation is followed while it plays.
    LaunchedEffect(emulator, baseCharWidth, baseCharHeight) {
        // snapshotFlow re-runs this block when state it reads changes, such as the snapshot, the
        // scroll position and the store's change counter, and collectLatest cancels the running
        // loop for each new value.
        snapshotFlow {
            val slices = emulator.imageStore.slices(visibleRows(screenState)).flatten()
            ImageViewport(screenState.visibleLineIndex(0), slices, baseCharWidth, baseCharHeight, 0L) to
                emulator.imageStore.changes.intValue
        }.collectLatest { (viewport) ->
            while (true) {
                // Each pass stamps the current time, and the loop repeats every DEFAULT_GAP while
                // any visible slice's asset is playing.
                emulator.imageStore.updateViewport(viewport.copy(now = SystemClock.uptimeMillis()))
                if (viewport.slices.none { it.asset.playing }) break
                delay(ImageStore.DEFAULT_GAP.toLong())
            }
        }
    }
    // When the pinch ends, its scale becomes the font size.
    LaunchedEffect(isZoomingState.value) {
        // A 14 px font ending at scale 1.5 becomes 21 px; scale and offset then go back to
        // identity so the layer stops transforming.
        if (!isZoomingState.value && zoomScaleState.value != 1f) {
            fontSizeState.floatValue *= zoomScaleState.value
            zoomScaleState.value = 1f
            zoomOffsetState.value = Offset.Zero
        }
    }

    val viewConfiguration = LocalViewConfiguration.current
    val haptic = LocalHapticFeedback.current
    val currentOnPageGestureState = rememberUpdatedState(onPageGesture)
    val currentOnHyperlinkClickState = rememberUpdatedState(onHyperlinkClick)
    val currentKeyboardEnabledState = rememberUpdatedState(keyboardEnabled)
    val currentShouldShowImeState = rememberUpdatedState(shouldShowIme)
    val currentOnTerminalTapState = rememberUpdatedState(onTerminalTap)
    // The holders from rememberUpdatedState let the handler see the latest callbacks and flags
    // without being rebuilt; it is rebuilt only when its measurements change.
    val pointerHandler = remember(screenState, baseCharWidth, baseCharHeight, viewConfiguration, density) {
        TerminalWithAccessibilityPointerInputHandler(
            viewConfiguration, density, TapTracker(), baseCharWidth, screenState, baseCharHeight, selectionManager,
            textPaint, haptic, scrollOffset, emulator, focusRequester, showMagnifierState,
            magnifierFingerPositionState, magnifierTargetPositionState, isDraggingHandleState,
            currentOnPageGestureState, isUserScrollingState, isZoomingState, zoomOriginState, zoomScaleState,
            zoomOffsetState, currentOnHyperlinkClickState, currentKeyboardEnabledState, currentShouldShowImeState,
            imeInputViewState, currentOnTerminalTapState,
        )
    }

    // The measured size feeds the resize effect above.
    Box(modifier.fillMaxSize().onSizeChanged { sizeState.value = it }) {
        // A 1 dp view keeps the IME input view in the layout, and its focus requester is given to
        // the pointer handler.
        AndroidView(
            factory = { imeInputViewState.value!! },
            modifier = Modifier.size(1.dp).focusRequester(focusRequester),
        )
        Box(
            Modifier.fillMaxSize()
                .graphicsLayer {
                    // The layer is scaled and shifted only during a pinch; after it ends, the font
                    // size change takes the scale over.
                    if (isZoomingState.value) {
                        scaleX = zoomScaleState.value
                        scaleY = zoomScaleState.value
                        transformOrigin = zoomOriginState.value
                        translationX = zoomOffsetState.value.x
                        translationY = zoomOffsetState.value.y
                    }
                }
                .pointerInput(pointerHandler, pointerHandler)
                .drawBehind {
                    drawIntoCanvas { canvas ->
                        val cursorOn = cursorBlinkVisibleState.value
                        val native = canvas.nativeCanvas
                        // Wrapped in a lambda so the magnifier can draw the same frame again under
                        // its own transform.
                        val draw = {
                            drawTerminal(
                                native, screenState, selectionManager, inversion, textPaint, composeMode, emulator.imageStore,
                                cursorOn, baseCharWidth, baseCharHeight, baseline,
                            )
                        }
                        draw()
                        selectionManager.selectionRange?.let { range ->
                            textPaint.color = HANDLE_COLOR
                            // One circle for each end of the selection, centred half a row below
                            // its line: at row 2 with 20 px rows it sits at y 70, touching that
                            // row's bottom edge.
                            for ((line, col) in listOf(range.getStartPosition(), range.getEndPosition())) {
                                val row = line - screenState.visibleLineIndex(0)
                                val cells = screenState.snapshot.line(line)?.cells
                                // Selection columns are logical, so a shaped row maps the handle
                                // to its visual column.
                                val visual = cells?.let { textPaint.shaped(it)?.visualColumn(col) } ?: col
                                native.drawCircle(
                                    (visual + 0.5f) * baseCharWidth, (row + 1.5f) * baseCharHeight, baseCharHeight / 2, textPaint,
                                )
                            }
                        }
                        if (showMagnifierState.value) {
                            drawMagnifier(
                                native, magnifierFingerPositionState.value, magnifierTargetPositionState.value,
                                textPaint, baseCharWidth, baseCharHeight, draw,
                            )
                        }
                    }
                },
        )
        if (isReviewModeState.value) {
            val snapshot = screenState.snapshot
            // Each visible row's text, with trailing spaces and NULs removed and one row per line,
            // becomes the overlay's content description.
            val visibleText = (0 until snapshot.rows).joinToString("\n") {
                snapshot.line(screenState.visibleLineIndex(it))?.cells?.text()?.trimEnd(' ', '\u0000').orEmpty()
            }
            Box(
                Modifier.fillMaxSize()
                    .semantics { contentDescription = visibleText }
                    .focusRequester(reviewFocusRequester)
                    .onKeyEvent {
                        // Only Escape is consumed; it ends review mode and records that a key
                        // ended it.
                        if (it.nativeKeyEvent.keyCode != KeyEvent.KEYCODE_ESCAPE) return@onKeyEvent false
                        reviewExitedByKeyState.value = true
                        isReviewModeState.value = false
                        true
                    }
                    .focusable(),
            )
        }
    }
}

private const val HANDLE_COLOR = 0xFF2196F3.toInt()
private const val MAGNIFIER_SCALE = 2f

/** A loupe above the finger that shows the cells around [target] at twice their size, its cell outlined. */
private fun drawMagnifier(
    canvas: Canvas,
    finger: Offset,
    target: Offset,
    paint: TerminalTextPaint,
    charWidth: Float,
    charHeight: Float,
    draw: () -> Unit,
) {
    // The loupe is a square six rows high, centred on the finger horizontally and placed two rows
    // above it, clamped to the top; with 20 px rows and a finger at y 300 its top is 140.
    val loupe = 6 * charHeight
    val source = magnifierSourceTopLeft(target, loupe, MAGNIFIER_SCALE)
    val left = finger.x - loupe / 2
    val top = (finger.y - loupe - 2 * charHeight).coerceAtLeast(0f)
    // The outer save clips to the loupe; the inner one scales and shifts so the source corner
    // lands at the loupe's origin, and it is restored before the outlines so they are not scaled.
    canvas.save()
    canvas.clipRect(left, top, left + loupe, top + loupe)
    canvas.translate(left, top)
    canvas.save()
    canvas.scale(MAGNIFIER_SCALE, MAGNIFIER_SCALE)
    canvas.translate(-source.x, -source.y)
    draw()
    canvas.restore()
    val cell = magnifiedCellBounds(target, charWidth, charHeight, source, MAGNIFIER_SCALE)
    paint.color = HANDLE_COLOR
    paint.style = Paint.Style.STROKE
    canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, paint)
    canvas.drawRect(0f, 0f, loupe, loupe, paint)
    // The style goes back to FILL because the same paint draws the cells' backgrounds.
    paint.style = Paint.Style.FILL
    canvas.restore()
}

/** Draws the visible rows, the selection and cursor inverted over them, and the compose buffer. */
private fun drawTerminal(
    canvas: Canvas,
    screenState: TerminalScreenState,
    selectionManager: SelectionManager,
    inversion: TerminalInversion,
    paint: TerminalTextPaint,
    composeMode: ComposeMode,
    imageStore: ImageStore,
    cursorOn: Boolean,
    charWidth: Float,
    charHeight: Float,
    baseline: Float,
) {
    val snapshot = screenState.snapshot
    val top = screenState.visibleLineIndex(0)
    // Inversion regions are rebuilt each frame from the selection and the cursor.
    inversion.reset()
    for (row in 0 until snapshot.rows) {
        val line = snapshot.line(top + row) ?: continue
        inversion.selectLine(line, row, top + row, selectionManager, paint.shaped(line.cells), charWidth, charHeight)
    }
    // The cursor's row on screen is its line index minus the top visible index: 100 scrollback
    // lines, 5 scrolled back and cursor row 3 give 100 + 3 - 95 = 8.
    val cursorRow = snapshot.scrollback.size + snapshot.cursorRow - top
    val cursorLine = snapshot.lines.getOrNull(snapshot.cursorRow)
    if (snapshot.cursorVisible && cursorOn && cursorRow in 0 until snapshot.rows && cursorLine != null) {
        val lead = cursorLeadColumn(cursorLine, snapshot.cursorCol)
        val shaped = paint.shaped(cursorLine.cells)
        val rtl = shaped?.rtl(lead) ?: false
        val width = cursorLine.cells.width(lead).coerceAtLeast(1)
        // A wide character in a right-to-left run has its columns reversed, so the leftmost of its
        // first and last visual columns is used: lead 4 of width 2 at visual 7 and 6 gives 6.
        val visual = shaped?.let { minOf(it.visualColumn(lead), it.visualColumn(lead + width - 1)) } ?: lead
        inversion.cursor(cursorBounds(cursorRow, visual, width, charWidth, charHeight, snapshot.cursorShape, rtl))
    }
    // The background, rows and images are drawn inside the block passed to inversion.draw.
    inversion.draw(canvas) {
        canvas.drawColor(DEFAULT_BACKGROUND.toArgb())
        for (row in 0 until snapshot.rows) {
            val cells = snapshot.line(top + row)?.cells ?: continue
            drawRow(canvas, cells, paint.shaped(cells), row * charHeight, paint, charWidth, charHeight, baseline)
        }
        // Slices are grouped per visible row, and the list index is the row on screen.
        imageStore.slices(visibleRows(screenState)).forEachIndexed { row, slices ->
            slices.forEach { it.draw(canvas, row, charWidth, charHeight) }
        }
    }
    // The compose text is drawn at the cursor's logical column with inverted colours: a
    // foreground-coloured box with background-coloured text over it.
    if (composeMode.isActive && composeMode.buffer.isNotEmpty() && cursorRow in 0 until snapshot.rows) {
        val x = snapshot.cursorCol * charWidth
        val y = cursorRow * charHeight
        paint.color = DEFAULT_FOREGROUND.toArgb()
        canvas.drawRect(x, y, x + paint.measureText(composeMode.buffer), y + charHeight, paint)
        paint.color = DEFAULT_BACKGROUND.toArgb()
        canvas.drawText(composeMode.buffer, x, y + baseline, paint)
    }
}

/** The cells of each row on screen at the current scroll position. */
private fun visibleRows(screenState: TerminalScreenState): List<PackedCells?> {
    val snapshot = screenState.snapshot
    return (0 until snapshot.rows).map { snapshot.line(screenState.visibleLineIndex(it))?.cells }
}

/** Draws one row's backgrounds and text, each cell at its visual position. */
private fun drawRow(
    canvas: Canvas,
    cells: PackedCells,
    shaped: ShapedLine?,
    y: Float,
    paint: TerminalTextPaint,
    charWidth: Float,
    charHeight: Float,
    baseline: Float,
) {
    for (col in 0 until cells.size) {
        val width = cells.width(col)
        // Width 0 columns are skipped; the lead cell before them draws across width times
        // charWidth.
        if (width == 0) continue
        val visual = shaped?.let { minOf(it.visualColumn(col), it.visualColumn(col + width - 1)) } ?: col
        val x = visual * charWidth
        val flags = cells.flags(col)
        val reverse = flags and 0x20 != 0
        val background = if (reverse) cells.foreground(col) else cells.background(col)
        // The canvas was already cleared to the default background, so only other colours are
        // painted.
        if (background != DEFAULT_BACKGROUND) {
            paint.color = background.toArgb()
            canvas.drawRect(x, y, x + width * charWidth, y + charHeight, paint)
        }
        // Blank and placeholder cells get only their background.
        if (cells.blank(col) || cells.placeholder(col)) continue
        paint.color = (if (reverse) cells.background(col) else cells.foreground(col)).toArgb()
        paint.isFakeBoldText = flags and 0x01 != 0
        paint.textSkewX = if (flags and 0x08 != 0) -0.25f else 0f
        // Either of the bits 0x02 and 0x04 turns on underlining, while 0x08 slants the text.
        paint.isUnderlineText = flags and 0x06 != 0
        paint.isStrikeThruText = flags and 0x80 != 0
        // A mirrored character of a right-to-left run is drawn in place of the cell's own.
        val mirror = shaped?.mirrors?.get(col) ?: 0
        // Character.toChars gives a surrogate pair for a code point above the BMP; a cell's own
        // text is drawn by cells.draw, given the cell's full pixel width.
        if (mirror != 0) canvas.drawText(String(Character.toChars(mirror)), x, y + baseline, paint)
        else cells.draw(canvas, col, x, y + baseline, paint, width * charWidth)
    }
}
