/*
 * Runs a libvterm screen behind TerminalEmulator. Host bytes pass through imageStore.filter into
 * vterm_input_write, and libvterm's callbacks mark damaged rows, gather cursor fields and append
 * rows pushed off the top to scrollback. publish reads each dirty row into an 80-byte-per-column
 * record, rebuilds a row only where it changed, and stores one new snapshot. Bytes for the host
 * collect in pending and reach onOutput at once, or when the outermost batchOutput block ends.
 */
package org.talrelix.terminal

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.BitSet
import java.util.concurrent.Executor

internal val DEFAULT_FOREGROUND = Color(0xFFF0F0F0)
internal val DEFAULT_BACKGROUND = Color.Black

/**
 * [TerminalEmulator] over libvterm. All emulator work runs in order on [looper] through [commands];
 * each change publishes a new [TerminalSnapshot] in [snapshotState].
 */
internal class TerminalEmulatorImpl(
    private var rows: Int,
    private var cols: Int,
    private val onOutput: (ByteArray) -> Unit,
    looper: Looper = Looper.getMainLooper(),
) : TerminalEmulator {
    private val handler = Handler(looper)
    /**
     * Each runnable is posted to the handler, so writeInput and resize work runs one at a time, in
     * posting order, on the looper's thread.
     */
    val commands = Executor { handler.post(it) }
    val imageStore = ImageStore(handler)
    val snapshotState = mutableStateOf(TerminalSnapshot.blank(rows, cols))

    private val lib = LibVTerm.instance
    private val vt = lib.vterm_new(rows, cols)
    private val screen = lib.vterm_obtain_screen(vt)
    /**
     * One native cell buffer is reused for every libvterm cell read, and writeCell and rgb read
     * whatever was last copied into it.
     */
    private val cell = Memory(40)
    /**
     * Holds cols columns of 80 bytes for the row publish is reading; it is reallocated whenever
     * cols changes.
     */
    private var record = ByteBuffer.allocate(80 * cols)
    /**
     * Rows damaged since the last publish; the damage callback sets them and publish clears all of
     * them after reading.
     */
    private val dirty = BitSet()
    private val scrollback = ArrayList<TerminalLine>()
    private var scrollbackChanged = false
    /**
     * Working copy of the next snapshot's cursor fields: callbacks update it, and publish copies
     * the new lines into it and then resets it to what was published.
     */
    private var cursor = snapshotState.value
    private val pending = ByteArrayOutputStream()
    private var batching = 0

    // libvterm keeps pointers to these: they live as long as the emulator.
    private val output = object : LibVTerm.Output {
        override fun invoke(bytes: Pointer, length: Long, user: Pointer?) {
            pending.write(bytes.getByteArray(0, length.toInt()))
            if (batching == 0) flushOutput()
        }
    }
    private val callbacks = LibVTerm.ScreenCallbacks().apply {
        damage = object : LibVTerm.Damage {
            override fun invoke(rect: LibVTerm.Rect.ByValue, user: Pointer?): Int {
                // BitSet.set excludes its end, so a rect from row 2 to 5 marks rows 2, 3 and 4.
                dirty.set(rect.startRow, rect.endRow)
                return 1
            }
        }
        movecursor = object : LibVTerm.MoveCursor {
            override fun invoke(pos: LibVTerm.Pos.ByValue, oldPos: LibVTerm.Pos.ByValue, visible: Int, user: Pointer?): Int {
                cursor = cursor.copy(cursorRow = pos.row, cursorCol = pos.col)
                return 1
            }
        }
        settermprop = object : LibVTerm.SetTermProp {
            override fun invoke(prop: Int, value: Pointer, user: Pointer?): Int {
                val number = value.getInt(0)
                cursor = when (prop) {
                    1 -> cursor.copy(cursorVisible = number != 0)
                    2 -> cursor.copy(cursorBlink = number != 0)
                    // Shape numbers start at 1: 1 picks the first CursorShape, and 0 or a number
                    // past the last falls back to BLOCK.
                    7 -> cursor.copy(cursorShape = CursorShape.entries.getOrElse(number - 1) { CursorShape.BLOCK })
                    else -> cursor
                }
                return 1
            }
        }
        sb_pushline = object : LibVTerm.PushLine {
            override fun invoke(cols: Int, cells: Pointer, user: Pointer?): Int {
                val builder = PackedCells.Builder(cols)
                val buffer = ByteBuffer.allocate(80 * cols)
                for (col in 0 until cols) {
                    cell.write(0, cells.getByteArray(col * 40L, 40), 0, 40)
                    writeCell(buffer, col)
                }
                builder.read(buffer, 0, cols)
                scrollback.add(TerminalLine(builder.build()))
                scrollbackChanged = true
                return 1
            }
        }
    }

    init {
        lib.vterm_set_utf8(vt, 1)
        lib.vterm_output_set_callback(vt, output, null)
        lib.vterm_screen_set_callbacks(screen, callbacks, null)
        lib.vterm_screen_enable_altscreen(screen, 1)
        lib.vterm_screen_reset(screen, 1)
        dirty.set(0, rows)
        publish()
    }

    override fun writeInput(data: ByteArray, offset: Int, length: Int) {
        // The range is copied before posting because the caller may reuse data once writeInput
        // returns.
        val bytes = data.copyOfRange(offset, offset + length)
        commands.execute {
            val text = imageStore.filter(bytes, this)
            lib.vterm_input_write(vt, text, text.size.toLong())
            publish()
        }
    }

    override fun resize(rows: Int, cols: Int) {
        commands.execute {
            // The check runs inside the posted task, so it compares against the size current when
            // the task runs; zero, negative and unchanged sizes do nothing.
            if (rows > 0 && cols > 0 && (rows != this.rows || cols != this.cols)) {
                this.rows = rows
                this.cols = cols
                record = ByteBuffer.allocate(80 * cols)
                lib.vterm_set_size(vt, rows, cols)
                dirty.set(0, rows)
                publish()
            }
        }
    }

    /** Runs [block]; the keyboard output it makes goes to the host in one piece. */
    fun batchOutput(block: () -> Unit) {
        batching++
        try {
            block()
        } finally {
            if (--batching == 0) flushOutput()
        }
    }

    fun dispatchCharacter(modifiers: Int, codePoint: Int) = lib.vterm_keyboard_unichar(vt, codePoint, modifiers)

    fun dispatchKey(modifiers: Int, key: Int) = lib.vterm_keyboard_key(vt, key, modifiers)

    /** Sends [bytes] to the host as the terminal's own reply. */
    fun reply(bytes: ByteArray) {
        pending.write(bytes)
        if (batching == 0) flushOutput()
    }

    private fun flushOutput() {
        if (pending.size() == 0) return
        val bytes = pending.toByteArray()
        // pending is emptied before onOutput runs, so bytes added during the callback are not sent
        // a second time.
        pending.reset()
        onOutput(bytes)
    }

    /** Writes the cell in [cell] as the 80-byte record of column [col] that [PackedCells] reads. */
    private fun writeCell(buffer: ByteBuffer, col: Int) {
        val base = col * 80
        repeat(20) { buffer.putInt(base + it * 4, 0) }
        // A cell whose first int is -1 gets no characters and width 0; otherwise up to six code
        // points are copied, stopping at the first 0.
        val continuation = cell.getInt(0) == -1
        if (!continuation) {
            for (slot in 0 until 6) {
                val char = cell.getInt(slot * 4L)
                if (char == 0) break
                buffer.putInt(base + slot * 4, char)
            }
        }
        buffer.putInt(base + 64, if (continuation) 0 else cell.getByte(24).toInt())
        // A placeholder's image id given as a 256-colour index is kept as that index.
        val indexedId = cell.getInt(0) == 0x10EEEE && cell.getByte(32).toInt() and 0x01 != 0
        // An indexed id is stored opaque with the index in the low byte, so index 5 becomes
        // 0xFF000005; other cells get the converted colour.
        buffer.putInt(base + 68, if (indexedId) 0xFF shl 24 or (cell.getByte(33).toInt() and 0xFF) else rgb(32))
        buffer.putInt(base + 72, rgb(36))
        val attrs = cell.getInt(28) and 0x3FFF
        // Only the low 14 attribute bits are read; bits 0x01 to 0x20 keep their place and 0x40
        // moves to 0x80, so 0x41 is written as 0x81.
        buffer.putInt(base + 76, (attrs and 0x3F) or ((attrs and 0x40) shl 1))
    }

    private fun rgb(offset: Long): Int {
        lib.vterm_screen_convert_color_to_rgb(screen, cell.share(offset))
        return 0xFF shl 24 or ((cell.getByte(offset + 1).toInt() and 0xFF) shl 16) or
            ((cell.getByte(offset + 2).toInt() and 0xFF) shl 8) or (cell.getByte(offset + 3).toInt() and 0xFF)
    }

    private fun publish() {
        val old = snapshotState.value
        // Lines are reused only when the size is unchanged; otherwise every row starts null, which
        // forces the loop below to read it.
        val lines = if (old.rows == rows && old.cols == cols) old.lines.toMutableList<TerminalLine?>() else MutableList<TerminalLine?>(rows) { null }
        val pos = LibVTerm.Pos.ByValue()
        for (row in 0 until rows) {
            if (!dirty[row] && lines[row] != null) continue
            pos.row = row
            for (col in 0 until cols) {
                pos.col = col
                cell.clear()
                lib.vterm_screen_get_cell(screen, pos, cell)
                writeCell(record, col)
            }
            val previous = lines[row]?.cells
            // A new line is built only when its contents changed, so unchanged rows keep the same
            // TerminalLine and PackedCells objects.
            if (previous == null || previous.size != cols || !previous.matches(record, 0, 0, cols)) {
                lines[row] = TerminalLine(PackedCells.Builder(cols).apply { read(record, 0, cols) }.build())
            }
        }
        dirty.clear()
        snapshotState.value = cursor.copy(
            lines = lines.map { it!! },
            scrollback = if (scrollbackChanged) scrollback.toList() else old.scrollback,
            rows = rows,
            cols = cols,
        )
        scrollbackChanged = false
        cursor = snapshotState.value
    }
}
