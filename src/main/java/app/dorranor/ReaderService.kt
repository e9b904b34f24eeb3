/*
 * Runs an accessibility service that floats a draggable pill over the apps listed in
 * Prefs.packages, while Prefs.mode isn't "off". Window-state events set `front`, and update() uses
 * it to show or hide the pill. A tap reads the active window through Extractor, posts it to
 * /api/replies with Api.call, and shows the returned replies in a bottom panel; tapping a reply
 * writes it into the first editable field. A long press opens a menu that follows the raw finger y
 * from PillView, to take a screenshot for a CircleOverlay or to pause for an hour.
 * onServiceConnected must run first, because it sets wm, pill and pillLp.
 */
package app.dorranor

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

// The accessibility service: a pill over listed chat apps that brings replies for the chat on screen.
class ReaderService : AccessibilityService() {
    private lateinit var wm: WindowManager
    private lateinit var pill: PillView
    private lateinit var pillLp: WindowManager.LayoutParams
    private var panel: View? = null
    private var menu: LinearLayout? = null
    /**
     * -1 means no item is lit; closeMenu acts on this index.
     */
    private var menuPick = -1
    private var circle: CircleOverlay? = null
    /**
     * The package of the last window-state change that didn't come from this app.
     */
    private var front = ""
    private val d get() = resources.displayMetrics.density

    /**
     * Accessibility overlay windows are not focusable, so typing stays with the app beneath, and
     * NO_LIMITS lets them extend past the screen edges; -1 and -2 mean match and wrap.
     */
    private fun overlay(w: Int, h: Int, g: Int) = WindowManager.LayoutParams(w, h,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT).apply { gravity = g }

    override fun onServiceConnected() {
        super.onServiceConnected()
        wm = getSystemService(WindowManager::class.java)!!
        // The pill starts hidden until update sees a listed app in front.
        pill = PillView(this).apply { vertical = true; rightSide = Prefs.pillRight(this@ReaderService); visibility = View.GONE }
        // A negative saved y means none is stored, and the pill starts a third of the way down; at
        // 2400 px that is 800.
        val y = Prefs.pillY(this).takeIf { it >= 0 } ?: (resources.displayMetrics.heightPixels / 3)
        pillLp = overlay(-2, -2, Gravity.TOP or if (pill.rightSide) Gravity.RIGHT else Gravity.LEFT).apply { this.y = y }
        pill.onTap = { tap() }
        pill.onDrag = { x, y, drop -> drag(x, y, drop) }
        pill.onMenu = { openMenu() }
        pill.onMenuMove = { y -> moveMenu(y) }
        pill.onMenuUp = { y -> moveMenu(y); closeMenu() }
        wm.addView(pill, pillLp)
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent) {
        val pkg = e.packageName?.toString() ?: return
        // Events from this app's own windows and any event other than a window-state change leave
        // `front` alone.
        if (pkg == packageName || e.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        front = pkg
        update()
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        // The pill may be uninitialised if the service ends before connecting; remove skips views
        // that were never added.
        listOfNotNull<View>(panel, menu, circle, if (::pill.isInitialized) pill else null).forEach { remove(it) }
        super.onDestroy()
    }

    /**
     * Only views attached to a window are removed, and removal errors are dropped.
     */
    private fun remove(v: View?) { if (v?.parent != null) try { wm.removeView(v) } catch (_: Exception) {} }

    /**
     * Paused only while the stored deadline is still in the future.
     */
    private fun paused() = Prefs.pausedUntil(this) > System.currentTimeMillis()

    // Shows the pill over listed apps while replies are on; sets its idle or paused look.
    private fun update() {
        val show = front in Prefs.packages(this) && Prefs.mode(this) != "off"
        pill.visibility = if (show) View.VISIBLE else View.GONE
        // Leaving a listed app also closes any open panel.
        if (!show) { remove(panel); panel = null }
        // The look resets only when no request is pending and no panel is open, so "active" or
        // "error" stays while its panel shows.
        if (pill.state != "thinking" && panel == null) pill.state = if (paused()) "paused" else "idle"
    }

    private fun drag(x: Float, y: Float, drop: Boolean) {
        val screen = resources.displayMetrics
        // The pill is centred on the finger and clamped to the screen: with height 2400, a pill
        // 120 tall and the finger at y = 60, y becomes 0.
        pillLp.y = (y - pill.height / 2f).toInt().coerceIn(0, (screen.heightPixels - pill.height).coerceAtLeast(0))
        if (drop) {
            // On drop, the pill snaps to the side of the screen the finger is on, and both y and
            // side are saved.
            val right = x > screen.widthPixels / 2f
            pill.rightSide = right
            pillLp.gravity = Gravity.TOP or if (right) Gravity.RIGHT else Gravity.LEFT
            Prefs.setPill(this, pillLp.y, right)
        }
        wm.updateViewLayout(pill, pillLp)
    }

    private fun tap() {
        // While paused, a tap only restores the paused look.
        if (paused()) { pill.state = "paused"; return }
        val r = Extractor.read(this)
        if (r == null || r.empty) { showPanel(note("Nothing to read on this screen.")); return }
        // Extractor sets chat when the window has any editable node, so this requires an input
        // field.
        if (Prefs.chatOnly(this) && !r.chat) { showPanel(note("This screen isn't a chat.")); return }
        ask(r, "pill") { showPanel(it) }
    }

    /** Sends a read to POST /api/replies; `show` gets the replies panel, or the error. */
    fun ask(r: Read, source: String, show: (View) -> Unit) {
        // Stays "thinking" until Api answers, which keeps update() from resetting the look.
        pill.state = "thinking"
        val lines = JSONArray()
        r.lines.forEach { lines.put(JSONObject().put("text", it.text).put("mine", it.mine)) }
        val body = JSONObject().put("lines", lines).put("app", r.app).put("pkg", r.pkg).put("chat", r.chat)
            .put("cards", JSONArray(r.cards)).put("full", r.full)
            .put("tone", Prefs.tone(this)).put("lang", Prefs.lang(this))
            .put("interests", JSONArray(Prefs.interests(this)))
        r.image?.let { body.put("image", it) }
        Api.call(this, "POST", "/api/replies", body) { code, json ->
            val replies = json?.optJSONArray("replies")
            // Any "limited" field is stored, whatever the status code.
            if (json?.has("limited") == true) Prefs.setLimited(this, json.optString("limited"))
            if (code == 200 && replies != null) {
                pill.state = "active"
                // Only a 200 with a replies array counts; each entry is read as a string.
                show(repliesView(List(replies.length()) { replies.optString(it) }, source))
            } else {
                pill.state = "error"
                // Shows the server's error text when there is one, and otherwise the status code,
                // such as "No replies (500)".
                show(note(json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "No replies ($code)"))
            }
        }
    }

    private fun showPanel(v: View) {
        // Only one panel is kept: the old one is removed before the new one is added along the
        // bottom.
        remove(panel)
        panel = v
        wm.addView(v, overlay(-1, -2, Gravity.BOTTOM))
    }

    /** Closes the panel, wherever it shows. */
    fun closePanel() {
        remove(panel); panel = null
        circle?.setPanel(null)
        update()
    }

    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val p = (16 * d).toInt(); setPadding(p, p, p, p)
        background = GradientDrawable().apply { setColor(LIME_WASH); cornerRadius = 20 * d }
    }

    private fun label(s: String, size: Float, c: Int) = TextView(this).apply { text = s; textSize = size; setTextColor(c) }

    private fun note(s: String) = card().apply {
        addView(label(s, 15f, SLATE))
        addView(label("Close", 14f, SLATE_MUTE).apply { setOnClickListener { closePanel() } })
    }

    private fun repliesView(replies: List<String>, source: String) = card().apply {
        addView(label("Replies  \u2715", 13f, SLATE_MUTE).apply { setOnClickListener { closePanel() } })
        for (t in replies) addView(label(t, 16f, NEAR_BLACK).apply {
            val p = (10 * d).toInt(); setPadding(0, p, 0, p)
            setOnClickListener { setInput(t); closePanel() }
        })
        addView(label("", 12f, SLATE_MUTE).also { v -> Report.wire(v, source) { replies.joinToString("\n") } })
    }

    // Puts a reply into the chat's input field.
    private fun setInput(t: String) {
        // Nothing happens without an editable field; SET_TEXT replaces the field's whole text with
        // the reply.
        val field = Extractor.input(this) ?: return
        field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT,
            Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, t) })
    }

    // ---- long-press menu: Circle, Pause for an hour ----
    private val items = listOf("Circle", "Pause for an hour")
    /**
     * One 48dp row per item, used both to lay out the menu and to find the item under the finger.
     */
    private val itemH get() = (48 * d).toInt()

    private fun openMenu() {
        val m = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(LIME_WASH) }
        items.forEach { m.addView(label(it, 16f, SLATE).apply { gravity = Gravity.CENTER_VERTICAL; setPadding((16 * d).toInt(), 0, (16 * d).toInt(), 0) }, LinearLayout.LayoutParams(-2, itemH)) }
        menu = m; menuPick = -1
        // The menu opens at the pill's y, on the same side, 30dp in from the edge.
        wm.addView(m, overlay(-2, -2, pillLp.gravity).apply { y = pillLp.y; x = (30 * d).toInt() })
    }

    // Lights the item under the finger's raw y.
    private fun moveMenu(y: Float) {
        val m = menu ?: return
        // Index is (y − pill y) / row height: with the pill at 800, rows of 96 and the finger at
        // 900, item 1 lights. Above the pill or past the last item gives -1.
        val i = ((y - pillLp.y) / itemH).toInt().takeIf { y >= pillLp.y && it < items.size } ?: -1
        menuPick = i
        for (k in 0 until m.childCount) m.getChildAt(k).setBackgroundColor(if (k == i) LIME else LIME_WASH)
    }

    private fun closeMenu() {
        remove(menu); menu = null
        when (menuPick) {
            0 -> circle()
            // 3_600_000 ms is one hour.
            1 -> { Prefs.setPausedUntil(this, System.currentTimeMillis() + 3_600_000); pill.state = "paused" }
        }
    }

    // ---- circle ----
    private fun circle() {
        // The screen is read before the screenshot; with no window, the Read is empty and uses the
        // front package.
        val r = Extractor.read(this) ?: Read(emptyList(), "", front, false)
        // PeekActivity.done() is called on success and on failure alike.
        PeekActivity.peekThen(this) {
            takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
                override fun onSuccess(s: ScreenshotResult) {
                    // The hardware buffer is copied into a software ARGB_8888 bitmap, so the
                    // buffer can be closed right after.
                    val shot = Bitmap.wrapHardwareBuffer(s.hardwareBuffer, s.colorSpace)?.copy(Bitmap.Config.ARGB_8888, false)
                    s.hardwareBuffer.close()
                    if (shot != null) showCircle(shot, r) else pill.state = "error"
                    PeekActivity.done()
                }
                override fun onFailure(code: Int) { pill.state = "error"; PeekActivity.done() }
            })
        }
    }

    private fun showCircle(shot: Bitmap, r: Read) {
        // Any earlier circle is removed first, and the new one covers the full screen from the
        // top-left.
        closeCircle()
        val c = CircleOverlay(this, shot, r)
        circle = c
        wm.addView(c, overlay(-1, -1, Gravity.TOP or Gravity.LEFT))
    }

    /**
     * Removing the circle also refreshes the pill through update().
     */
    fun closeCircle() { remove(circle); circle = null; update() }
}
