package org.talrelix.terminal

/** Cursor shapes in the order of libvterm's cursor-shape property (1, 2, 3). */
enum class CursorShape { BLOCK, UNDERLINE, BAR_LEFT }
