/*
 * These Robolectric tests send inline images to the terminal as APC sequences. They cover images
 * drawn through placeholder cells, error replies for bad data, a replaced frame, bitmap release on
 * dispose and the switch between animated drawables. Replies the terminal writes back are
 * collected to check its answers.
 */
package org.talrelix.terminal

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.util.Base64
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageTest {
    /**
     * Builds ESC _ G, the control keys, a semicolon, the base64 payload and ESC backslash. NO_WRAP
     * keeps the payload on one line.
     */
    private fun apc(control: String, data: ByteArray) = "\u001b_G$control;${Base64.encodeToString(data, Base64.NO_WRAP)}\u001b\\"

    /**
     * One placeholder cell: the placeholder code point followed by the diacritics for its row and
     * column index.
     */
    private fun placeholder(row: Int, col: Int) = String(Character.toChars(0x10EEEE)) + DIACRITIC[row] + DIACRITIC[col]

    @Test
    fun placedImageShowsItsColours() {
        val output = mutableListOf<ByteArray>()
        val terminal = TerminalEmulator(24, 80) { output += it } as TerminalEmulatorImpl
        val host = TerminalHost { setContent { TerminalWithAccessibility(terminal) } }
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        // Four opaque pixels as red, green, blue and alpha bytes, in the order of colors.
        val rgba = colors.flatMap { listOf(Color.red(it), Color.green(it), Color.blue(it), 255) }.map { it.toByte() }
        val data = Base64.encodeToString(deflate(rgba.toByteArray()), Base64.NO_WRAP)
        // The placeholders are written in a 2 x 2 grid under the foreground colour set first, and
        // they are drawn before the image exists.
        terminal.writeInput(("\u001b[38;2;0;0;7m" + placeholder(0, 0) + placeholder(0, 1) + "\r\n" + placeholder(1, 0) + placeholder(1, 1)).toByteArray())
        host.draw()
        // The image comes after its placeholders, then its second row is erased: the first keeps its scale.
        for ((shown, text) in listOf(4 to "\u001b_Ga=T,f=32,s=2,v=2,i=7,o=z,m=1;${data.take(8)}\u001b\\\u001b_Gm=0;${data.drop(8)}\u001b\\", 2 to "\u001b[2K")) {
            terminal.writeInput(text.toByteArray())
            host.draw()
            val bitmap = host.draw()
            colors.take(shown).forEachIndexed { index, color ->
                val pixel = with(host) { bitmap.cell(index / 2, index % 2) }
                // Each channel may be off by up to 48 from the expected colour.
                for (channel in listOf(Color::red, Color::green, Color::blue)) assertEquals(channel(color).toFloat(), channel(pixel).toFloat(), 48f)
            }
        }
        // Deleted, sent again and placed on one cell: its old grid is forgotten, the whole image fills the cell.
        terminal.writeInput("\u001b[2J\u001b[H\u001b_Ga=d,i=7,q=1\u001b\\\u001b_Ga=t,f=32,s=2,v=2,i=7,o=z,q=1;$data\u001b\\${placeholder(0, 0)}".toByteArray())
        host.draw()
        // The sample point is a quarter of the cell's width and three quarters of its height, in
        // the lower-left quarter, where the 2 x 2 image has its blue pixel.
        val blue = host.draw().getPixel((host.charWidth / 4).toInt(), (host.charHeight * 3 / 4).toInt())
        assertTrue(Color.blue(blue) - Color.red(blue) > 128)
        // The whole test produces a single reply, an OK for image 7.
        assertEquals("\u001b_Gi=7;OK\u001b\\", String(output.single()))
        host.close()
    }

    @Test
    fun badPngAndReplacedFrame() {
        val output = mutableListOf<ByteArray>()
        val terminal = emulator(
            5, 20, output,
            apc("a=t,f=100,i=3", "not a png".toByteArray()) + apc("a=t,f=24,s=2,v=1,i=4", byteArrayOf(-1, 0, 0, -1, 0, 0)) +
                apc("a=f,i=4,c=1,x=1,s=1,v=1,X=1,f=32", byteArrayOf(0, 0, -1, 0)) +
                apc("a=t,f=32,s=1,v=1,o=z,i=211", ByteArray(4)) + "after\u001b[38;5;42m" + placeholder(0, 0),
        )
        // The first reply is for image 3, whose payload is not PNG data. The last is an error for
        // image 211, whose four zero bytes are sent with o=z.
        assertEquals("\u001b_Gi=3;EINVAL:invalid image\u001b\\", String(output[0]))
        assertTrue(String(output.last()).startsWith("\u001b_Gi=211;EINVAL:"))
        val row = TerminalScreenState(terminal).snapshot.lines[0].cells
        // Text after the image sequences still reaches the screen. The placeholder at column 5
        // reports 42, the 256-colour index set just before it.
        assertEquals("after", row.text().trimEnd())
        assertEquals(42L, row.placeholderImage(5))
        // The second frame of image 4, decoded at 2 x 1, has a red first pixel and a transparent
        // second one.
        val frame = terminal.imageStore.assets[4]!!.frames[1].decode(2, 1)
        assertEquals(Color.RED, frame.getPixel(0, 0))
        assertEquals(Color.TRANSPARENT, frame.getPixel(1, 0))
    }

    @Test
    fun releaseAndAnimation() {
        val terminal = emulator(5, 20, text = apc("a=t,f=24,s=1,v=1,i=5", byteArrayOf(0, -1, 0)))
        val asset = terminal.imageStore.assets[5]!!
        // A 1 x 1 slice of the asset in the viewport makes the store produce a bitmap, which
        // disposing the store releases.
        val slice = ImageSlice(asset, 0, 1, 0, 1, 0, 1, Rect(0, 0, 1, 1), 0)
        terminal.imageStore.updateViewport(ImageViewport(0, listOf(slice), 10f, 10f, 0L))
        assertNotNull(asset.presentation.frame.bitmap)
        ImageStoreDisposer(terminal).dispose()
        assertNull(asset.presentation.frame.bitmap)

        // A drawable that only records start and stop, to show which published animation is
        // running.
        class Animation : ColorDrawable(), Animatable {
            var running = false
            override fun start() { running = true }
            override fun stop() { running = false }
            override fun isRunning() = running
        }
        val first = Animation()
        val second = Animation()
        asset.presentation.publish(null, first)
        idle()
        assertTrue(first.running)
        // Publishing a second drawable stops the first and starts the new one after idle.
        asset.presentation.publish(null, second)
        idle()
        assertFalse(first.running)
        assertTrue(second.running)
    }

    private companion object {
        val DIACRITIC = listOf("\u0305", "\u030D")
    }
}
