/*
 * Declares the libvterm functions, structs and callback types the emulator uses, for JNA to bind
 * by name; the library itself is loaded once, on first use of instance.
 */
package org.talrelix.terminal

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * The calls of Debian's libvterm 0.1.4 that the emulator makes, through JNA.
 */
internal interface LibVTerm : Library {
    fun vterm_new(rows: Int, cols: Int): Pointer
    fun vterm_set_utf8(vt: Pointer, utf8: Int)
    fun vterm_set_size(vt: Pointer, rows: Int, cols: Int)
    fun vterm_input_write(vt: Pointer, bytes: ByteArray, len: Long): Long
    fun vterm_output_set_callback(vt: Pointer, callback: Output, user: Pointer?)
    fun vterm_obtain_screen(vt: Pointer): Pointer
    fun vterm_screen_set_callbacks(screen: Pointer, callbacks: ScreenCallbacks, user: Pointer?)
    fun vterm_screen_enable_altscreen(screen: Pointer, altscreen: Int)
    fun vterm_screen_reset(screen: Pointer, hard: Int)
    /**
     * The cell is written into memory the caller supplies through the pointer.
     */
    fun vterm_screen_get_cell(screen: Pointer, pos: Pos.ByValue, cell: Pointer): Int
    fun vterm_screen_convert_color_to_rgb(screen: Pointer, color: Pointer)
    fun vterm_keyboard_unichar(vt: Pointer, c: Int, mod: Int)
    fun vterm_keyboard_key(vt: Pointer, key: Int, mod: Int)

    /**
     * Field order must match the C struct, since JNA lays fields out in the listed order.
     */
    @Structure.FieldOrder("row", "col")
    open class Pos(@JvmField var row: Int = 0, @JvmField var col: Int = 0) : Structure() {
        // ByValue subclasses make JNA pass the struct itself rather than a pointer, as the
        // position arguments and callbacks need.
        class ByValue(row: Int = 0, col: Int = 0) : Pos(row, col), Structure.ByValue
    }

    @Structure.FieldOrder("startRow", "endRow", "startCol", "endCol")
    open class Rect : Structure() {
        @JvmField var startRow = 0
        @JvmField var endRow = 0
        @JvmField var startCol = 0
        @JvmField var endCol = 0

        class ByValue : Rect(), Structure.ByValue
    }

    /**
     * Receives the bytes libvterm generates for the host, such as encoded keys.
     */
    interface Output : Callback {
        fun invoke(bytes: Pointer, length: Long, user: Pointer?)
    }

    interface Damage : Callback {
        fun invoke(rect: Rect.ByValue, user: Pointer?): Int
    }

    interface MoveCursor : Callback {
        fun invoke(pos: Pos.ByValue, oldPos: Pos.ByValue, visible: Int, user: Pointer?): Int
    }

    interface SetTermProp : Callback {
        fun invoke(prop: Int, value: Pointer, user: Pointer?): Int
    }

    interface PushLine : Callback {
        fun invoke(cols: Int, cells: Pointer, user: Pointer?): Int
    }

    @Structure.FieldOrder(
        "damage", "moverect", "movecursor", "settermprop", "bell", "resize", "sb_pushline", "sb_popline",
    )
    /**
     * Slots follow the C callback table's order; callbacks the emulator does not implement are
     * typed Pointer and stay null, still holding their place so later slots line up.
     */
    class ScreenCallbacks : Structure() {
        @JvmField var damage: Damage? = null
        @JvmField var moverect: Pointer? = null
        @JvmField var movecursor: MoveCursor? = null
        @JvmField var settermprop: SetTermProp? = null
        @JvmField var bell: Pointer? = null
        @JvmField var resize: Pointer? = null
        @JvmField var sb_pushline: PushLine? = null
        @JvmField var sb_popline: Pointer? = null
    }

    companion object {
        /**
         * A missing native library surfaces at first access, not when the class loads.
         */
        val instance: LibVTerm by lazy { Native.load("vterm", LibVTerm::class.java) }
    }
}
