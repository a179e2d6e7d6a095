package org.talrelix.terminal

/** Text selection from the keyboard or the app, handed to the app by the terminal composable. */
interface SelectionController {
    val isSelectionActive: Boolean
    /**
     * Without a mode, a selection starts by character.
     */
    fun startSelection(mode: SelectionMode = SelectionMode.CHARACTER)
    fun toggleSelection()
    fun moveSelectionUp()
    fun moveSelectionDown()
    fun moveSelectionLeft()
    fun moveSelectionRight()
    fun toggleSelectionMode()
    fun setSelectionMode(mode: SelectionMode)
    fun selectAll()
    fun selectAllVisible()
    fun finishSelection()
    fun copySelection(): String
    fun clearSelection()
}
