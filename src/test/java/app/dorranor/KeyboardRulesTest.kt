/*
 * Exercises keyboard helpers on their own under Robolectric: the word decoder's completion,
 * correction and learning, the next-word memory and its periodic save, the emoji grid's rule for
 * what counts as a pick, the emoji pager's page reports and snapping, and the paste provider's
 * limits. GlideDecoder and WordMemory keep state across calls and save it in the app's
 * "dorranor_kb" preferences. Each test therefore resets them first (forget, clear), and its
 * assertions depend on that order. Touches are fed in through Host.
 */
package app.dorranor

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyboardRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Mode 0 is MODE_PRIVATE. The decoder's learned and preferred words are read back from this
     * file to prove they were saved and later removed.
     */
    private fun kb() = app.getSharedPreferences("dorranor_kb", 0)

    @Test fun glideDecoderRules() {
        // Loading and then forgetting drops words learned by earlier tests, so only the built-in
        // list decides the completions below.
        GlideDecoder.load(app); GlideDecoder.forget(app)
        // The prefix matches without regard to case, and the result holds at most the count asked
        // for, here three.
        assertEquals(listOf("the", "that", "this"), GlideDecoder.complete("Th", 3))
        // An empty prefix gives nothing, and so does one that starts with no letter.
        assertTrue(GlideDecoder.complete("", 3).isEmpty() && GlideDecoder.complete("9", 3).isEmpty())
        // Corrections: a listed slip, one transposition to a common word; none for capitals, known words or double endings.
        assertEquals("because", GlideDecoder.correct("becuase"))
        assertEquals("people", GlideDecoder.correct("pepole"))
        assertNull(GlideDecoder.correct("Pepole")); assertNull(GlideDecoder.correct("people")); assertNull(GlideDecoder.correct("peoplee"))
        // An unknown word is learned the second time it is typed, and kept until forgotten.
        GlideDecoder.learnTyped("zorblax"); assertFalse(GlideDecoder.known("zorblax"))
        // The second sighting makes the word known and also saves it under the userWords2 key.
        GlideDecoder.learnTyped("zorblax"); assertTrue(GlideDecoder.known("zorblax"))
        assertTrue(kb().getString("userWords2", "")!!.contains("zorblax"))
        // A learned word ranks ahead of built-in words for its prefix.
        assertEquals("zorblax", GlideDecoder.complete("zorb", 3)[0])
        GlideDecoder.prefer("zorblax"); assertTrue(kb().getString("prefWords", "")!!.contains("zorblax"))
        // Forgetting clears both saved keys and the words held in memory, as the next two lines
        // check.
        GlideDecoder.forget(app)
        assertFalse(kb().contains("userWords2")); assertFalse(kb().contains("prefWords"))
        assertFalse(GlideDecoder.known("zorblax")); assertTrue(GlideDecoder.complete("zorb", 3).isEmpty())
        // The built-in completions are as they were at the start, and a lower-case prefix gives
        // the same list that "Th" did.
        assertEquals(listOf("the", "that", "this"), GlideDecoder.complete("th", 3))
    }

    @Test fun wordMemoryRules() {
        // Clearing before loading means predictions come only from the save and the built-in
        // starters. An empty previous word yields the three starters.
        WordMemory.clear(); WordMemory.load(app)
        assertEquals(listOf("I", "Hey", "Thanks"), WordMemory.predict(""))
        // Pairs are keyed without regard to case, so the first two count as one pair seen twice.
        // The digit-only next word never appears among the predictions.
        WordMemory.record("Love", "IT"); WordMemory.record("love", "it"); WordMemory.record("love", "pizza"); WordMemory.record("love", "123")
        // "it" leads with two sightings and "pizza" follows with one. "you" was never recorded
        // after "love" and fills the third slot.
        assertEquals(listOf("it", "pizza", "you"), WordMemory.predict("LOVE"))
        // Saved on every eighth pair: cleared memory comes back from the save.
        repeat(8) { WordMemory.record("see", "you") }
        WordMemory.clear(); assertEquals(listOf("you", "ya", "it"), WordMemory.predict("see"))
        // Loading brings back the "love" pairs because they were recorded before the eighth pair
        // triggered the save.
        WordMemory.load(app); assertEquals(listOf("it", "pizza", "you"), WordMemory.predict("love"))
    }

    @Test fun emojiGridPicksOnlyATapThatLiftsOnItsCell() {
        val picked = ArrayList<String>()
        // The taps assume cells 100 wide and 50 high. That is eight to a row across 800 pixels, so
        // ten items need two rows, which gives the measured height of 100.
        val g = EmojiGrid(app, (1..10).map { "e$it" }, 50f, 20f, 0, picked::add)
        g.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), 0); g.layout(0, 0, 800, g.measuredHeight)
        assertEquals(100, g.measuredHeight)
        Host.tap(g, 150f, 70f)                                   // row 1, column 1: the tenth
        // Moving off the cell cancels the pick, even though the finger lifts back where it went
        // down.
        Host.touch(g, MotionEvent.ACTION_DOWN, 10f, 10f); Host.touch(g, MotionEvent.ACTION_MOVE, 10f, 60f); Host.touch(g, MotionEvent.ACTION_UP, 10f, 10f)
        // Lifting on a different cell from the one pressed picks nothing.
        Host.touch(g, MotionEvent.ACTION_DOWN, 10f, 10f); Host.touch(g, MotionEvent.ACTION_UP, 110f, 10f)
        Host.tap(g, 750f, 70f)                                   // past the last item
        // Of the four gestures only the first picked, and it chose index 9.
        assertEquals(listOf("e10"), picked)
    }

    @Test fun emojiPagerReportsTheNearestPageAndSnapsToOne() {
        val pages = ArrayList<Int>()
        val a = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val p = EmojiPager(a) { pages.add(it) }
        // A 3000-wide child in a 1000-wide pager gives three pages, indices 0 to 2.
        p.addView(View(app).apply { minimumWidth = 3000 })
        a.setContentView(android.widget.FrameLayout(a).apply { addView(p, android.widget.FrameLayout.LayoutParams(1000, 100)) }); Host.idle(50)
        // Each scroll reports the nearest page, even when the page repeats: 600 and 1400 both
        // round to page 1, and 1600 rounds to page 2.
        p.scrollTo(600, 0); p.scrollTo(1400, 0); p.scrollTo(1600, 0)
        assertEquals(listOf(1, 1, 2), pages)
        // A fling goes on to the next page; a later slow drag that starts on a cell (the cell takes the down) still comes to rest on a page.
        p.getChildAt(0).isClickable = true; p.fling(5000); Host.idle(1000)
        // From 1600 the fling carries on to page 2 and stops at x 2000.
        assertEquals(2000, p.scrollX)
        Host.touch(p, MotionEvent.ACTION_DOWN, 100f, 50f)
        // The finger moves 800 pixels right in slow steps 400 ms apart. This pulls the content
        // back from 2000 toward 1200 with no fling speed.
        for (x in listOf(300f, 500f, 700f, 900f)) { Host.idle(400); Host.touch(p, MotionEvent.ACTION_MOVE, x, 50f) }
        Host.idle(400); Host.touch(p, MotionEvent.ACTION_UP, 900f, 50f)
        // Robolectric draws no frames: draw them so the snap's scroll runs.
        val frame = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1000, 100, android.graphics.Bitmap.Config.ARGB_8888))
        repeat(60) { Host.idle(20); (p.parent as View).draw(frame) }
        // Resting at 1000 shows that the slow drag snapped to the nearest page, 1, instead of
        // stopping between pages.
        assertEquals(1000, p.scrollX)
    }

    @Test fun pasteProviderRules() {
        // Creates a file of the given length with no content written and returns its file Uri for
        // use as the paste source.
        fun src(bytes: Long) = File(app.filesDir, "src$bytes").also { RandomAccessFile(it, "rw").use { f -> f.setLength(bytes) } }.let { Uri.fromFile(it) }
        // A stored copy gets a provider Uri whose name is digits plus an extension taken from the
        // MIME type.
        val u = PasteProvider.store(app, src(10), "image/png")!!
        assertEquals("app.dorranor.paste", u.authority); assertTrue(u.lastPathSegment!!.matches(Regex("[0-9]+\\.png")))
        // The provider's query reports the copied size in the standard OpenableColumns.SIZE
        // column.
        app.contentResolver.query(u, null, null, null, null)!!.use { c ->
            c.moveToFirst(); assertEquals(10L, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)))
        }
        // An empty source is refused.
        assertNull(PasteProvider.store(app, src(0), "image/png"))
        // One byte over 25 MiB is refused.
        assertNull(PasteProvider.store(app, src(25L * 1024 * 1024 + 1), "image/png"))
        val p = Robolectric.setupContentProvider(PasteProvider::class.java, "app.dorranor.paste")
        // Opening for writing throws SecurityException, so pastes can only be read through the
        // provider.
        assertTrue(runCatching { p.openFile(u, "w") }.exceptionOrNull() is SecurityException)
        // A path whose segment decodes to ../x is answered as missing, not opened.
        assertTrue(runCatching { p.openFile(Uri.parse("content://app.dorranor.paste/..%2Fx"), "r") }.exceptionOrNull() is FileNotFoundException)
    }
}
