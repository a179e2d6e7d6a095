/*
 * Lists the selection granularities: none, character, word or line.
 */
package org.talrelix.terminal

sealed class SelectionMode {
    data object NONE : SelectionMode()
    data object CHARACTER : SelectionMode()
    data object WORD : SelectionMode()
    data object LINE : SelectionMode()
}
