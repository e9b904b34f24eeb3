/*
 * Checks reader-side pieces one at a time under Robolectric. It covers how the pill and the circle
 * canvas classify gestures, how PeekActivity keeps only its latest action, how Api reports
 * failures and which headers it sends, when Report posts, and when a Read counts as empty. Views
 * that need delayed callbacks are first placed in a real window by shown(). Network tests point
 * Prefs at a local Peer and wait for the callback with Host.idleUntil.
 */
package app.dorranor

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.RectF
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.security.MessageDigest
import org.json.JSONObject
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
class ReaderRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /** Shown in a window, so that its delayed holds run. */
    private fun shown(v: View, w: Int, h: Int) = v.also {
        // A resumed Activity hosts the view at the given size, so the view is attached and laid
        // out.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(FrameLayout(app).apply { addView(v, w, h) })
        Host.idle(20)
    }

    @Test fun pillTellsTapFromDragFromHold() {
        val seen = ArrayList<String>()
        val p = shown(PillView(app), 100, 100) as PillView
        p.onTap = { seen.add("tap") }; p.onDrag = { _, y, drop -> seen.add("drag $y $drop") }
        p.onMenu = { seen.add("menu") }; p.onMenuMove = { seen.add("move $it") }; p.onMenuUp = { seen.add("up $it") }
        // A plain tap reports only a tap.
        Host.tap(p, 50f, 50f)
        // A drag reports each move with its y and false, then the lift with its y and true.
        Host.touch(p, MotionEvent.ACTION_DOWN, 50f, 50f); Host.touch(p, MotionEvent.ACTION_MOVE, 50f, 90f); Host.touch(p, MotionEvent.ACTION_UP, 50f, 95f)
        Host.idle(1000)
        // Holding for a second opens the menu. Later moves and the lift then go to the menu
        // callbacks, not the drag ones.
        Host.touch(p, MotionEvent.ACTION_DOWN, 50f, 50f); Host.idle(1000)
        Host.touch(p, MotionEvent.ACTION_MOVE, 50f, 80f); Host.touch(p, MotionEvent.ACTION_UP, 50f, 85f)
        assertEquals(listOf("tap", "drag 90.0 false", "drag 95.0 true", "menu", "move 80.0", "up 85.0"), seen)
    }

    @Test fun circleCanvasTellsBoxFromFreehandFromTap() {
        val d = app.resources.displayMetrics.density
        // The 10x10 bitmap is the image behind the canvas; the selection boxes come back in view
        // coordinates.
        val c = shown(CircleCanvas(app, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)), 1000, 1500) as CircleCanvas
        val got = ArrayList<RectF>()
        c.onSelected = { b, _ -> got.add(b) }
        // A tap gets a 300x128dp box around where it lifted, padded 6dp and kept on screen.
        Host.tap(c, 500f, 10f)
        // Worked example: half of 300 dp plus 6 dp is 156 dp on each side of x 500. Half of 128 dp
        // plus 6 dp is 70 dp, so the top at 10 - 70 dp is clamped to 0 while the bottom stays at
        // 10 + 70 dp.
        assertEquals(RectF(500 - 156 * d, 0f, 500 + 156 * d, 10 + 70 * d), got[0])
        // A held start drags out a box; a moving start draws freehand, closed into its own outline.
        Host.touch(c, MotionEvent.ACTION_DOWN, 100f, 100f); Host.idle(250)
        Host.touch(c, MotionEvent.ACTION_MOVE, 400f, 300f); Host.touch(c, MotionEvent.ACTION_UP, 400f, 300f)
        // The box runs from the press to the lift, padded by 6 dp on every side.
        assertEquals(RectF(100 - 6 * d, 100 - 6 * d, 400 + 6 * d, 300 + 6 * d), got[1])
        Host.touch(c, MotionEvent.ACTION_DOWN, 100f, 100f)
        // A zigzag between y 100 and y 400 from x 150 to x 600, with no pause at the start, is
        // taken as freehand.
        for (x in 150..600 step 50) Host.touch(c, MotionEvent.ACTION_MOVE, x.toFloat(), if (x % 100 == 0) 400f else 100f)
        Host.touch(c, MotionEvent.ACTION_UP, 600f, 400f)
        // Its bounds span x 100 to 600 and y 100 to 400. The width therefore passes 450, and the
        // height stays under 320 plus the 12 dp of padding.
        assertTrue(got[2].width() > 450 && got[2].height() > 250 && got[2].height() < 320 + 12 * d)
        // A locked canvas ignores taps, so no fourth selection arrives.
        c.locked = true; Host.tap(c, 500f, 500f)
        assertEquals(3, got.size)
    }

    @Test fun peekRunsItsActionOncePerPeekAndOnlyTheLatest() {
        val ran = ArrayList<String>()
        // The second request replaces the first before either runs, and its action runs only once.
        PeekActivity.peekThen(app) { ran.add("first") }
        PeekActivity.peekThen(app) { ran.add("second") }
        Host.idle(2000)
        assertEquals(listOf("second"), ran)
    }

    @Test fun apiRules() {
        var got: Pair<Int, JSONObject?>? = null
        // No connection: -1 with an error, on the main thread.
        Prefs.setServer(app, "http://${java.net.InetAddress.getLocalHost().hostName}:1")
        // Port 1 on this host has nothing listening, so the call fails to connect.
        Api.call(app, "GET", "/api/usage", null) { c, j -> got = c to j }
        Host.idleUntil { got != null }
        assertEquals(-1, got!!.first); assertTrue(got!!.second!!.getString("error").startsWith("Can't reach the server"))
        Peer(mapOf("/api/report" to (400 to """{"error":"blank"}"""))).use { peer ->
            Prefs.setServer(app, peer.url)
            // A 400 answer comes back with its code and the parsed error body.
            got = null; Api.call(app, "POST", "/api/report", JSONObject().put("text", "")) { c, j -> got = c to j }
            Host.idleUntil { got != null }
            assertEquals(400, got!!.first); assertEquals("blank", got!!.second!!.getString("error"))
            // With no token stored, neither the authorization header nor the device header is
            // sent. Peer lowercases header names.
            assertNull(peer.calls[0].headers["authorization"]); assertNull(peer.calls[0].headers["x-dorranor-device"])
            // Signed in: the token and the salted hash of the device id go along.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
            Prefs.setToken(app, "tok")
            got = null; Api.call(app, "GET", "/api/usage", null) { c, j -> got = c to j }
            Host.idleUntil { got != null }
            assertEquals("Bearer tok", peer.calls[1].headers["authorization"])
            // Expected value: SHA-256 of "dorranor:" followed by the device id, written as
            // lower-case hex.
            val hash = MessageDigest.getInstance("SHA-256").digest("dorranor:abc123".toByteArray()).joinToString("") { "%02x".format(it) }
            assertEquals(hash, peer.calls[1].headers["x-dorranor-device"])
        }
    }

    @Test fun reportSendsOnTheSecondTapAndNeverBlankText() {
        Peer(mapOf("/api/report" to (200 to "{}"))).use { peer ->
            Prefs.setServer(app, peer.url)
            var text = "  "
            val v = TextView(app)
            Report.wire(v, "pill") { text }
            // Two taps with only spaces send nothing.
            v.performClick(); v.performClick(); Host.idle(200)
            assertTrue(peer.calls.isEmpty())
            // Once the text is not blank, the next tap posts it together with its source, and the
            // view is then disabled.
            text = "a bad reply"; v.performClick()
            // Waits for the view's label to show the result before reading the request.
            Host.idleUntil { v.text.startsWith("Reported") }
            assertEquals("a bad reply", peer.calls.single().json.getString("text")); assertEquals("pill", peer.calls[0].json.getString("source"))
            assertFalse(v.isEnabled)
        }
    }

    @Test fun aReadIsEmptyWithoutLinesCardsOrText() {
        // An image alone still leaves a Read empty.
        val r = Read(emptyList(), "Chat", "com.chat").apply { image = "abc" }
        assertTrue(r.empty)
        // Cards alone, or full text alone, make it non-empty.
        assertFalse(Read(emptyList(), "Chat", "com.chat", cards = listOf("card")).empty)
        assertFalse(Read(emptyList(), "Chat", "com.chat").apply { full = "hi" }.empty)
    }
}
