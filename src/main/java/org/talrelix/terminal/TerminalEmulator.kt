package org.talrelix.terminal

/**
 * A terminal: the host's output goes in through [writeInput], and the bytes that the terminal sends
 * to the host (keys, replies) come out through the callback it was created with.
 */
sealed interface TerminalEmulator {
    /**
     * The default length runs to the end of [data]; offset and length must lie within it.
     */
    fun writeInput(data: ByteArray, offset: Int = 0, length: Int = data.size - offset)

    fun resize(rows: Int, cols: Int)
}

/** Creates a terminal of [rows] by [cols] cells whose bytes for the host go to [onOutput]. */
fun TerminalEmulator(rows: Int, cols: Int, onOutput: (ByteArray) -> Unit): TerminalEmulator =
    TerminalEmulatorImpl(rows, cols, onOutput)
