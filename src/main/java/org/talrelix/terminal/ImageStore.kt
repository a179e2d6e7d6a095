/*
 * Keeps the images a host sends as kitty graphics commands and decodes what the screen shows of
 * them. filter cuts each command out of the output stream and holds partial sequences between
 * writes. command joins chunked payloads, runs the action on assets and answers the host. slices
 * reads the placeholder cells of the visible rows, and updateViewport then decodes each shown
 * asset at its on-screen size and publishes it. Each finished command bumps changes.
 */
package org.talrelix.terminal

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.util.Base64
import androidx.compose.runtime.mutableIntStateOf
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import kotlin.math.ceil

/**
 * The images that the host sent with the kitty graphics protocol (transmit, animation frames,
 * frame composition, animation control, delete), and their decoded pixels for what the viewport shows.
 */
internal class ImageStore(private val handler: Handler) {
    val assets = mutableMapOf<Long, ImageAsset>()
    /** Changed by each command, so that what reads it is run again. */
    val changes = mutableIntStateOf(0)
    var viewport: ImageViewport? = null
        private set
    /**
     * Size each shown asset was last decoded at; an entry exists only while its bitmap is
     * published.
     */
    private val decodedSizes = mutableMapOf<ImageAsset, Pair<Int, Int>>()
    /** The largest rows and columns that each image's placeholders have shown since it was sent. */
    private val grids = mutableMapOf<Long, Pair<Int, Int>>()
    /**
     * Tail of the last write that may start or hold an unfinished command, prepended to the next
     * write.
     */
    private var carry = ByteArray(0)
    /**
     * Keys of a chunked command's first chunk, kept until its last chunk arrives.
     */
    private var chunks: Map<Char, String>? = null
    private val payload = StringBuilder()

    /** Takes the protocol's APC commands (`ESC _ G ... ESC \`) out of the host's output; the rest goes to libvterm. */
    fun filter(bytes: ByteArray, emulator: TerminalEmulatorImpl): ByteArray {
        val input = carry + bytes
        carry = ByteArray(0)
        val text = ByteArrayOutputStream()
        var index = 0
        while (index < input.size) {
            val start = indexOf(input, APC_START, index)
            if (start < 0) {
                // A sequence may start at the very end and go on in the next write.
                val keep = (1 until APC_START.size).lastOrNull { matches(input, input.size - it, it) } ?: 0
                // E.g. a write ending in ESC and '_' keeps those two bytes back (keep 2) and
                // writes only what precedes them.
                text.write(input, index, input.size - index - keep)
                carry = input.copyOfRange(input.size - keep, input.size)
                break
            }
            text.write(input, index, start - index)
            val end = indexOf(input, APC_END, start + APC_START.size)
            if (end < 0) {
                // An unterminated command is held whole, from its ESC, until a later write brings
                // the terminator.
                carry = input.copyOfRange(start, input.size)
                break
            }
            command(String(input, start + APC_START.size, end - start - APC_START.size, Charsets.US_ASCII), emulator)
            index = end + APC_END.size
        }
        return text.toByteArray()
    }

    private fun command(command: String, emulator: TerminalEmulatorImpl) {
        val control = command.substringBefore(';')
        // Keys come from the comma-separated pairs before the first ';', keyed by each pair's
        // first character; pairs without '=' are dropped and a repeated key keeps its last value.
        val keys = control.split(',').filter { '=' in it }.associate { it[0] to it.substringAfter('=') }
        // Chunks after the first carry only `m` (and `q`); the first one's keys stay in force.
        val all = (chunks ?: keys).also { chunks = it }
        payload.append(command.substringAfter(';', ""))
        // m=1 means more chunks follow, so the payload grows and nothing runs or is answered yet.
        if (keys['m'] == "1") return
        chunks = null
        val data = payload.toString()
        payload.clear()
        val id = all['i']?.toLongOrNull() ?: 0L
        val quiet = all['q']?.toIntOrNull() ?: 0
        val reply = try {
            run(all, data, id)
            // q=1 drops the OK reply and q=2 drops error replies too.
            if (quiet >= 1) null else "OK"
        } catch (e: IllegalArgumentException) {
            if (quiet >= 2) null else e.message ?: "EINVAL:invalid command"
        }
        // Bumped for each completed command, failed or not; only commands naming a nonzero id get
        // a reply.
        changes.intValue++
        if (reply != null && id != 0L) emulator.reply("\u001b_Gi=$id;$reply\u001b\\".toByteArray())
    }

    private fun run(keys: Map<Char, String>, data: String, id: Long) {
        fun int(key: Char, default: Int = 0) = keys[key]?.toLongOrNull()?.toInt() ?: default
        // Frame numbers are 1-based; anything outside 1 to the frame count is answered ENOENT.
        fun frame(number: Int, asset: ImageAsset) =
            asset.frames.getOrNull(number - 1) ?: throw IllegalArgumentException("ENOENT:no such frame")
        val asset = assets[id]
        // Without an action key a command transmits; an unlisted action changes nothing.
        when (keys['a'] ?: "t") {
            "t", "T" -> {
                val source = source(keys, data)
                // source runs first, so bad data leaves the old asset in place; a good retransmit
                // releases the old bitmap and placeholder grid.
                assets.remove(id)?.presentation?.publish(null, null)
                grids.remove(id)
                assets[id] = ImageAsset(mutableListOf(ImageFrame(source, width = source.width, height = source.height)), ImagePresentation(handler))
            }
            "f" -> {
                asset ?: throw IllegalArgumentException("ENOENT:no such image")
                val source = source(keys, data)
                // r names the frame to overwrite; the new frame is drawn over frame c if given,
                // else over frame r, else over nothing.
                val edited = int('r')
                // Y is rotated from RGBA to ARGB by moving its low byte to the top: 0x11223344
                // becomes 0x44112233.
                val frame = ImageFrame(
                    background = if (int('c') > 0) frame(int('c'), asset) else if (edited > 0) frame(edited, asset) else null,
                    foreground = ImageFrame(source, width = source.width, height = source.height),
                    x = int('x'),
                    y = int('y'),
                    width = asset.width,
                    height = asset.height,
                    color = int('Y').let { it ushr 8 or (it shl 24) },
                    replace = int('X') == 1,
                )
                if (edited > 0) asset.frames[edited - 1] = frame else asset.frames += frame
                setGap(asset, if (edited > 0) edited else asset.frames.size, int('z'))
            }
            "c" -> {
                asset ?: throw IllegalArgumentException("ENOENT:no such image")
                // Frame r, default 1, is drawn onto frame c, default 1, at x, y; the source
                // rectangle starts at X, Y and by default reaches the source's right and bottom
                // edges, e.g. X=30 on a 100-wide source gives width 70.
                val target = int('c', 1)
                val source = frame(int('r', 1), asset)
                val left = int('X')
                val top = int('Y')
                asset.frames[target - 1] = ImageFrame(
                    background = frame(target, asset),
                    foreground = source,
                    x = int('x'),
                    y = int('y'),
                    width = asset.width,
                    height = asset.height,
                    replace = int('C') == 1,
                    sourceRect = Rect(left, top, left + int('w', source.width - left), top + int('h', source.height - top)),
                )
            }
            "a" -> {
                asset ?: throw IllegalArgumentException("ENOENT:no such image")
                // s=1 stops, 2 or 3 play; other values leave playback as it is.
                when (int('s')) {
                    1 -> asset.playing = false
                    2, 3 -> asset.playing = true
                }
                if (int('r') > 0 && keys.containsKey('z')) setGap(asset, int('r'), int('z'))
            }
            "d" -> (if (id != 0L) listOfNotNull(assets.remove(id)).also { grids.remove(id) } else assets.values.toList().also { assets.clear(); grids.clear() })
                .forEach { it.presentation.publish(null, null) }
        }
    }

    private fun setGap(asset: ImageAsset, frame: Int, gap: Int) {
        // Gaps are padded with DEFAULT_GAP up to frame, and a gap of 0 or less keeps the current
        // one; e.g. two gaps and frame 4 add two 40 ms gaps, then set gap 4.
        while (asset.gaps.size < frame) asset.gaps += DEFAULT_GAP
        if (gap > 0) asset.gaps[frame - 1] = gap
    }

    /** The image data of a transmit or frame command, checked by decoding it once at its smallest. */
    private fun source(keys: Map<Char, String>, data: String): ImageSource {
        var bytes = runCatching { Base64.decode(data, Base64.DEFAULT) }.getOrNull()
            ?: throw IllegalArgumentException("EINVAL:bad base64 data")
        val format = keys['f']?.toIntOrNull() ?: 32
        val deflated = keys['o'] == "z"
        // Data that does not inflate or decode is answered as invalid.
        fun <T> readable(read: () -> T) = try { read() } catch (e: IOException) { throw IllegalArgumentException("EINVAL:${e.message}") }
        if (format != 24 && format != 32 && format != 100) throw IllegalArgumentException("EINVAL:unknown format")
        // Format 100 ends up as plain encoded bytes and formats 24 and 32 as deflated bytes; o=z
        // marks data the host already deflated, so only the mismatched case is converted.
        if (format == 100 && deflated) bytes = readable { InflaterInputStream(bytes.inputStream()).readBytes() }
        if (format != 100 && !deflated) {
            bytes = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()
        }
        var width = keys['s']?.toIntOrNull() ?: 0
        var height = keys['v']?.toIntOrNull() ?: 0
        // Raw formats take their size from s and v; format 100 reads it from its encoded header
        // without decoding pixels.
        if (format == 100) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            width = bounds.outWidth
            height = bounds.outHeight
        }
        // A 1x1 trial decode turns unreadable data into EINVAL before any asset changes.
        return ImageSource(ImageBytes(bytes), width, height, format).also { readable { it.decode(1, 1) }.recycle() }
    }

    /**
     * The image slices on each of [rows] (screen rows, top first) from their U+10EEEE placeholders:
     * the image id is the foreground colour, the diacritics number the image's row and column.
     */
    fun slices(rows: List<PackedCells?>): List<List<ImageSlice>> {
        class Run(val row: Int, val left: Int, var right: Int, val image: Long, val imageRow: Int, val imageCol: Int)
        val runs = mutableListOf<Run>()
        rows.forEachIndexed { row, cells ->
            var last: Run? = null
            for (col in 0 until (cells?.size ?: 0)) {
                if (!cells!!.placeholder(col)) {
                    last = null
                    continue
                }
                val marks = cells.placeholderMarks(col).map { DIACRITICS[it] ?: 0 }
                val image = cells.placeholderImage(col)
                val imageRow = marks.getOrNull(0) ?: last?.imageRow ?: 0
                // A cell without marks continues the run to its left: e.g. a run at screen column
                // 4 with image column 0 gives screen column 6 image column 2.
                val imageCol = marks.getOrNull(1) ?: last?.let { it.imageCol + col - it.left } ?: 0
                if (last != null && last.image == image && last.imageRow == imageRow && imageCol == last.imageCol + col - last.left) {
                    last.right = col + 1
                } else {
                    last = Run(row, col, col + 1, image, imageRow, imageCol).also { runs += it }
                }
            }
        }
        // Each image's grid is its highest image row plus one by its rightmost column end, never
        // below what earlier calls saw; e.g. rows 0 to 2 reaching column 10 after a stored (4, 8)
        // give (4, 10).
        val extents = runs.groupBy { it.image }.mapValues { (image, list) ->
            val seen = grids[image] ?: (0 to 0)
            (maxOf(seen.first, list.maxOf { it.imageRow } + 1) to maxOf(seen.second, list.maxOf { it.imageCol + it.right - it.left }))
                .also { grids[image] = it }
        }
        return rows.indices.map { row ->
            runs.filter { it.row == row }.mapNotNull { run ->
                val asset = assets[run.image] ?: return@mapNotNull null
                val (imageRows, imageColumns) = extents.getValue(run.image)
                ImageSlice(
                    asset, run.left, run.right, run.imageRow, imageRows, run.imageCol, imageColumns,
                    Rect(0, 0, asset.width, asset.height), 0,
                )
            }
        }
    }

    /**
     * Decodes each asset that [viewport] shows at its size on screen and publishes it, an animated one
     * at its frame for the viewport's time; assets it does not show, and all of them for an empty,
     * detached viewport, are released.
     */
    fun updateViewport(viewport: ImageViewport) {
        this.viewport = viewport
        // A detached viewport shows nothing; assets dropped from view lose their bitmap and size,
        // so showing them again decodes anew.
        val shown = if (viewport.attached) viewport.slices.groupBy { it.asset } else emptyMap()
        for (asset in decodedSizes.keys - shown.keys) {
            asset.presentation.publish(null, null)
            asset.shown = null
            decodedSizes.remove(asset)
        }
        for ((asset, slices) in shown) {
            val slice = slices.first()
            // The asset is scaled by target width over crop width of its first slice, rounded up,
            // at least 1; e.g. a 400-px asset whose full-width crop targets 200 px decodes 200
            // wide.
            val width = maxOf(1, ceil(asset.width * slice.targetWidth(viewport.cellWidth) / slice.crop.width()).toInt())
            val height = maxOf(1, ceil(asset.height * slice.targetHeight(viewport.cellHeight) / slice.crop.height()).toInt())
            val frame = asset.frameAt(viewport.now)
            if (decodedSizes[asset] == width to height && frame == asset.shown) continue
            // Disallowed, over-limit or failing frames record no size, so each update tries them
            // again.
            if (!frame.displayAllowed || frame.workingBytes(width, height) > WORKING_BYTES_LIMIT) continue
            val bitmap = runCatching { frame.decode(width, height) }.getOrNull() ?: continue
            asset.shown = frame
            asset.presentation.publish(bitmap, null)
            decodedSizes[asset] = width to height
        }
    }

    /**
     * First full match at or after from, or -1; the range is empty when fewer bytes than the
     * pattern remain.
     */
    private fun indexOf(bytes: ByteArray, pattern: ByteArray, from: Int): Int =
        (from..bytes.size - pattern.size).firstOrNull { at -> pattern.indices.all { bytes[at + it] == pattern[it] } } ?: -1

    /** Whether the [length] bytes of [bytes] at [at] are the start of an APC command. */
    private fun matches(bytes: ByteArray, at: Int, length: Int) =
        at >= 0 && (0 until length).all { bytes[at + it] == APC_START[it] }

    companion object {
        const val WORKING_BYTES_LIMIT = 64L shl 20
        const val DEFAULT_GAP = 40
        private val APC_START = "\u001b_G".toByteArray()
        private val APC_END = "\u001b\\".toByteArray()

        /** Diacritic code point to the number it encodes, from placeholder-diacritics.txt. */
        val DIACRITICS: Map<Int, Int> by lazy {
            // Read once, on first use; blank and '#' lines are skipped, each other line is a hex
            // code point or 'first-last' range, and numbers count from 0 in file order, so a first
            // range of three code points gives 0, 1 and 2.
            val text = ImageStore::class.java.getResourceAsStream("placeholder-diacritics.txt")!!.reader().readText()
            text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.flatMap { line ->
                val (first, last) = (line.split('-') + line).take(2).map { it.trim().toInt(16) }
                (first..last).toList()
            }.withIndex().associate { (number, codePoint) -> codePoint to number }
        }
    }
}
