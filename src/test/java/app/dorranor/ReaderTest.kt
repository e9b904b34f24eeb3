/*
 * Runs ReaderService against a fake chat screen in the foreground, with a Peer that answers
 * /api/replies with three replies and a limited date. Host.windows lists the service's windows in
 * order: the pill first, then any reply panel or circle overlay it opens. The tests cover reading
 * the chat, pill visibility, fetching and inserting a reply, dropping the pill at an edge, and the
 * pill's hold menu. Each run sets the server and interests before connecting and closes the Peer
 * afterward.
 */
package app.dorranor

import android.app.Application
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own Peer, which stop() closes.
     */
    private val peer = Peer(mapOf("/api/replies" to (200 to """{"replies":["Wear the blue one","Surprise me","Something comfy"],"limited":"2026-12-17"}""")))
    /**
     * The boolean marks a line as the user's own; only the middle line is.
     */
    private val chat = Host.chat("are we still on for tonight?" to false, "yes, 8 at the usual place" to true, "what should I wear?" to false)
    private lateinit var s: ReaderService

    @Before fun start() {
        Prefs.setServer(app, peer.url)
        Prefs.setInterests(app, listOf("Music", "Food"))
        s = Host.connect()
        // com.whatsapp is in the default package list, so the pill shows over it.
        Host.front(s, "com.whatsapp", chat.activity)
    }
    @After fun stop() = peer.close()

    private fun pill() = Host.windows(s)[0] as PillView
    /**
     * Collects text from TextViews, descending only into LinearLayouts.
     */
    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
        else if (v is LinearLayout) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    @Test fun extractorReadsLinesSidesAndChat() {
        val r = Extractor.read(s)!!
        assertEquals(listOf("are we still on for tonight?", "yes, 8 at the usual place", "what should I wear?"), r.lines.map { it.text })
        // Each line keeps its side, matching the chat's flags.
        assertEquals(listOf(false, true, false), r.lines.map { it.mine })
        assertTrue(r.chat)
        assertEquals("com.whatsapp", r.pkg)
        // full joins the line texts with newlines.
        assertEquals("are we still on for tonight?\nyes, 8 at the usual place\nwhat should I wear?", r.full)
        // A chat screen with no input box is not read as a chat.
        Host.front(s, "com.whatsapp", Host.chat("no input here" to false, typing = false).activity)
        assertFalse(Extractor.read(s)!!.chat)
    }

    @Test fun pillShowsOverListedAppsOnlyAndNotWhilePaused() {
        assertEquals(View.VISIBLE, pill().visibility)
        // An app outside the package list hides the pill.
        Host.front(s, "com.example.notes", null)
        assertEquals(View.GONE, pill().visibility)
        // A pause one minute ahead puts the pill in the paused state, and tapping it then sends
        // nothing.
        Prefs.setPausedUntil(app, System.currentTimeMillis() + 60_000)
        Host.front(s, "com.whatsapp", chat.activity)
        assertEquals("paused", pill().state)
        Host.tap(pill()); Host.idle(300)
        assertTrue(peer.calls.isEmpty())
    }

    @Test fun tapBringsRepliesAndATappedReplyGoesIntoTheInput() {
        Host.tap(pill())
        Host.idleUntil { Host.windows(s).size > 1 }
        // The request carries the lines in order, the tone and language from Prefs, and the
        // interests set in start().
        val body = peer.calls.single().json
        assertEquals("what should I wear?", body.getJSONArray("lines").getJSONObject(2).getString("text"))
        assertEquals("flirty", body.getString("tone")); assertEquals("auto", body.getString("lang"))
        assertEquals("Food", body.getJSONArray("interests").getString(1))
        val panel = Host.windows(s)[1] as LinearLayout
        assertTrue(texts(panel).contains("Surprise me"))
        assertEquals("active", pill().state)
        // The limited date from the answer is stored in Prefs.
        assertEquals("2026-12-17", Prefs.limited(app))
        (0 until panel.childCount).map { panel.getChildAt(it) as TextView }.first { it.text == "Surprise me" }.performClick()
        // Tapping a reply writes it into the chat input and closes the panel, leaving only the
        // pill.
        assertEquals("Surprise me", chat.input.text.toString())
        assertEquals(1, Host.windows(s).size)
    }

    @Test fun aDropSnapsToTheNearerEdgeAndSavesIt() {
        val p = pill()
        Host.touch(p, MotionEvent.ACTION_DOWN, 790f, 500f)
        Host.touch(p, MotionEvent.ACTION_MOVE, 400f, 600f)
        // Lifting at x 60 is nearer the left edge, so the side is saved as left. The saved y
        // centers the pill on the lift point: 300 minus half its height.
        Host.touch(p, MotionEvent.ACTION_UP, 60f, 300f)
        assertFalse(Prefs.pillRight(app))
        assertEquals(300 - p.height / 2, Prefs.pillY(app))
    }

    private fun menuPick(item: Int) {
        val p = pill()
        Host.touch(p, MotionEvent.ACTION_DOWN, 5f, 5f)
        // Holding for a second opens the menu.
        Host.idle(1000)
        val top = (p.layoutParams as android.view.WindowManager.LayoutParams).y
        // Menu rows are 48 dp tall, starting at the pill window's top. The finger goes to the
        // middle of the chosen row, which for item 1 is top plus 72 dp.
        val y = top + (item + 0.5f) * 48 * app.resources.displayMetrics.density
        Host.touch(p, MotionEvent.ACTION_MOVE, 5f, y)
        Host.touch(p, MotionEvent.ACTION_UP, 5f, y)
    }

    @Test fun theMenuPausesForAnHour() {
        menuPick(1)
        // 3,500,000 ms is just under an hour, which leaves room for time spent in the test.
        assertTrue(Prefs.pausedUntil(app) > System.currentTimeMillis() + 3_500_000)
        assertEquals("paused", pill().state)
    }

    @Test @Config(shadows = [Screen::class, ScreenPixels::class]) fun aCircledRegionGoesOutAsAnImage() {
        // Item 0 opens the circle overlay.
        menuPick(0)
        Host.idleUntil { Host.windows(s).any { it is CircleOverlay } }
        val overlay = Host.windows(s).first { it is CircleOverlay } as CircleOverlay
        // A tap selects a box around the tap point, and the selected image goes out as a base64
        // PNG under the image key.
        Host.tap(overlay.canvas, 100f, 200f)
        Host.idleUntil { peer.calls.isNotEmpty() }
        val png = Base64.decode(peer.calls.single().json.getString("image"), Base64.DEFAULT)
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.size))
        // The replies then appear in the overlay's third child.
        Host.idleUntil { overlay.childCount > 2 }
        assertTrue(texts(overlay.getChildAt(2) as LinearLayout).contains("Wear the blue one"))
    }
}
