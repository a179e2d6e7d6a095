package org.talrelix.terminal

object CellData {
    /** True for a Unicode scalar value: 0..0x10FFFF without the surrogates. */
    fun isScalar(codePoint: Int): Boolean = codePoint in 0..0x10FFFF && codePoint !in 0xD800..0xDFFF
}
