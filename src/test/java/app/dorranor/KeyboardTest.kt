/*
 * Drives the bound keyboard end to end: it taps computed key positions on the key view, then reads
 * back the editor's text and the suggestion strip. Host.bindKeyboard supplies the service, its
 * view and the editor. The view tree is walked by index: the strip and the key view sit inside the
 * root's first child, and the key preview is the root's second child. Each test starts with
 * learned words forgotten, so suggestions come from the built-in list.
 */
package app.dorranor

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardTest {
    private lateinit var b: Host.Bound
    private lateinit var keys: View

    @Before fun bind() {
        GlideDecoder.forget(RuntimeEnvironment.getApplication())
        b = Host.bindKeyboard()
        // Root child 0 holds the strip at index 0. At index 1 it holds a group whose first child
        // receives the key touches.
        keys = ((b.view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).let { (it as ViewGroup).getChildAt(0) }
    }

    private val text get() = b.edit.text.toString()
    private fun strip() = ((b.view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
    /**
     * Only TextView children count, taken in strip order, so other views in the strip are skipped.
     */
    private fun offered() = (0 until strip().childCount).mapNotNull { (strip().getChildAt(it) as? TextView)?.text?.toString() }

    /** Where a key sits: the letter rows have ten units, the bottom row 9.2 (123, emoji, space, enter). */
    private fun at(k: String): Pair<Float, Float> {
        // Four rows share the height, and the letter rows split the width into ten units.
        val w = keys.width.toFloat(); val row = keys.height / 4f
        val rows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        // The offsets give each row's first key center: half a unit for the top row, one unit for
        // the second, and two for the third, where shift takes 1.5 units. So "e" sits at 2.5/10 of
        // the width in the top row.
        rows.forEachIndexed { i, r -> r.indexOf(k).takeIf { it >= 0 }?.let { c ->
            return w * (c + listOf(0.5f, 1f, 2f)[i]) / 10 to row * (i + 0.5f) } }
        // Shift and backspace are 1.5-unit keys at either end of the third row, centered at 0.75
        // and 9.25 units. The bottom row's centers are measured in 9.2 units, so space sits at
        // 5.2/9.2 of the width.
        return when (k) {
            "shift" -> w * 0.075f to row * 2.5f
            "back" -> w * 0.925f to row * 2.5f
            else -> w * mapOf("emoji" to 2.1f, "space" to 5.2f, "enter" to 8.45f).getValue(k) / 9.2f to row * 3.5f
        }
    }
    private fun press(vararg ks: String) = ks.forEach { val (x, y) = at(it); Host.tap(keys, x, y) }
    private fun type(word: String) = word.forEach { press(it.toString()) }

    @Test fun typingShiftAndBackspace() {
        // Shift applies to one letter only, so "i" stays lower case.
        press("shift"); type("hi")
        assertEquals("Hi", text)
        // Backspace removes "i". Two shift taps in a row keep capitals on for both letters that
        // follow.
        press("back", "shift", "shift"); type("ey")
        assertEquals("HEY", text)
    }

    @Test fun theHeldKeyShowsItsPreviewAndALongPressTypesAVariant() {
        val preview = (b.view as ViewGroup).getChildAt(1)
        // Counts the non-transparent pixels the preview draws; zero means it shows nothing.
        fun drawn() = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)
            .also { preview.draw(Canvas(it)) }.let { bm -> IntArray(bm.width * bm.height).also { bm.getPixels(it, 0, bm.width, 0, 0, bm.width, bm.height) }.count { it != 0 } }
        val (x, y) = at("e")
        Host.touch(keys, MotionEvent.ACTION_DOWN, x, y)
        assertTrue(drawn() > 0)
        // Holding past 400 ms opens the key's variants. Sliding one key-width right then picks é.
        Host.idle(400)
        Host.touch(keys, MotionEvent.ACTION_MOVE, x + keys.width * 0.1f, y)
        Host.touch(keys, MotionEvent.ACTION_UP, x + keys.width * 0.1f, y)
        assertEquals("é", text)
        // The preview clears within 100 ms of the lift.
        Host.idle(100)
        assertEquals(0, drawn())
    }

    @Test fun completionCorrectionAndNextWord() {
        type("goo")
        assertEquals("good", offered()[0])
        // Picking the first suggestion replaces the partial word and adds a space.
        strip().getChildAt(0).performClick()
        assertEquals("good ", text)
        // After a word is committed, the strip switches to next-word predictions for it.
        assertEquals(listOf("morning", "night", "luck"), offered())
        // The space commits the slip "taht" as its correction.
        type("taht"); press("space")
        assertEquals("good that ", text)
    }

    @Test fun aGlideOverTheKeysOfAWordTypesIt() {
        val pts = listOf(at("t"), at("h"), at("e"))
        Host.touch(keys, MotionEvent.ACTION_DOWN, pts[0].first, pts[0].second)
        // Each leg between key centers is split into eight moves, so the path crosses the keys in
        // between.
        for (i in 1 until pts.size) for (s in 1..8) {
            val f = s / 8f
            Host.touch(keys, MotionEvent.ACTION_MOVE, pts[i - 1].first + (pts[i].first - pts[i - 1].first) * f, pts[i - 1].second + (pts[i].second - pts[i - 1].second) * f)
        }
        Host.touch(keys, MotionEvent.ACTION_UP, pts[2].first, pts[2].second)
        // The glide types the whole word and a trailing space.
        assertEquals("the ", text)
    }

    @Test fun anEmojiPickTypesIt() {
        press("emoji")
        // Lets the emoji panel lay out before its grid is looked up.
        Host.idle(50)
        val grid = Host.all(b.view).filterIsInstance<EmojiGrid>().first()
        Host.tap(grid, 10f, 10f)
        assertEquals("😀", text)
    }

    @Test fun anImagePasteIsServedBackByPasteProvider() {
        val received = ArrayList<Uri>()
        // Rebinds with an editor that accepts images and records the Uri of each item it receives.
        b = Host.bindKeyboard { it.setOnReceiveContentListener(arrayOf("image/*")) { _, c -> received.add(c.clip.getItemAt(0).uri); null } }
        val png = File(b.kb.cacheDir, "copied.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        b.kb.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(
            ClipData(ClipDescription("copied", arrayOf("image/png")), ClipData.Item(Uri.fromFile(png))))
        // Restarting the input view makes the keyboard read the clipboard again. The paste offer
        // is the strip's last child.
        b.kb.onStartInputView(b.kb.currentInputEditorInfo, true)
        strip().getChildAt(strip().childCount - 1).performClick()
        // The editor gets a content Uri rather than the clipboard's file Uri, and reading it
        // returns the copied bytes.
        assertEquals("content", received.single().scheme)
        assertArrayEquals(byteArrayOf(1, 2, 3), b.kb.contentResolver.openInputStream(received[0])!!.readBytes())
    }
}
