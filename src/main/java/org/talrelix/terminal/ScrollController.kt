package org.talrelix.terminal

/** Scrolling through the scrollback, handed to the app by the terminal composable. */
interface ScrollController {
    /**
     * Lines scrolled back from the bottom; 0 shows the live screen.
     */
    val scrollbackPosition: Int
    val maxScrollback: Int
    fun scrollToBottom()
    fun scrollToTop()
    fun scrollBy(lines: Int)
}
