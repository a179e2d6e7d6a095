/*
 * Runs /bin/sh under script so the shell gets a pseudo-terminal. Bytes the emulator sends to the
 * host are written to the shell's stdin and flushed, while a daemon thread copies the shell's
 * output into the emulator. The shell process starts when the activity is constructed, before
 * onCreate, and onDestroy kills it.
 */
package org.talrelix.terminal.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlin.concurrent.thread
import org.talrelix.terminal.TerminalEmulator
import org.talrelix.terminal.TerminalWithAccessibility

/** Example: the terminal composable connected to a local /bin/sh on a pseudo-terminal (`script`). */
class ExampleActivity : ComponentActivity() {
    /**
     * Merging stderr into stdout lets prompts and errors reach the emulator through the single
     * reader thread.
     */
    private val shell = ProcessBuilder("script", "-qfec", "/bin/sh -i", "/dev/null").redirectErrorStream(true).start()
    val terminal = TerminalEmulator(24, 80) { bytes -> shell.outputStream.run { write(bytes); flush() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        thread(isDaemon = true) {
            val buffer = ByteArray(4096)
            // Ends when the shell exits or onDestroy closes its stream.
            runCatching {
                while (true) {
                    // Reads up to 4096 bytes at a time. A negative count means the stream has
                    // ended, and only the bytes actually read are passed on.
                    val count = shell.inputStream.read(buffer)
                    if (count < 0) break
                    terminal.writeInput(buffer, 0, count)
                }
            }
        }
        setContent { TerminalWithAccessibility(terminal) }
    }

    override fun onDestroy() {
        shell.destroy()
        super.onDestroy()
    }
}
