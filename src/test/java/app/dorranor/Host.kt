/*
 * Stands in for Android's hosts so Robolectric tests can drive the keyboard and the reader
 * service. bindKeyboard walks the input method through creation, layout and input start in the
 * order those calls need. chat and front build a chat screen, mirror its views into an
 * AccessibilityNodeInfo tree and deliver a window-state event. windows and png read back the
 * overlay windows and draw them over a view into a PNG. The main looper doesn't run on its own
 * here, so helpers idle it after each step.
 */
package app.dorranor

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** What Android's hosts do for the app's parts here: bind, connect, lay out, touch, draw. */
object Host {
    /** Lets `ms` of the main looper's time pass. */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** Runs the main looper until `done` holds (Api answers come from another thread). */
    fun idleUntil(ms: Long = 8000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        // Runs the looper in 10 ms slices with 10 ms of real sleep between them, so results posted
        // from other threads get through. Returns as soon as done holds, or after ms of wall time;
        // the default condition never holds, so it waits the full 8 s.
        do { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); if (done()) return; Thread.sleep(10) } while (System.currentTimeMillis() < end)
    }

    /**
     * Lists the view, then all its descendants, depth first.
     */
    fun all(v: View): List<View> = listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = android.os.SystemClock.uptimeMillis()
        // Sends a single pointer event whose down time equals its event time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    fun tap(v: View, x: Float = v.width / 2f, y: Float = v.height / 2f) {
        // DOWN and UP come back to back with no idle between, so the keyboard's long-press timer
        // is removed before it can fire and the touch counts as a tap.
        touch(v, MotionEvent.ACTION_DOWN, x, y); touch(v, MotionEvent.ACTION_UP, x, y)
    }

    /** An editor in an activity with the keyboard bound to it and its input view at the bottom. */
    class Bound(val kb: DorranorKeyboard, val edit: EditText, val view: View, val activity: Activity)

    fun bindKeyboard(setup: (EditText) -> Unit = {}): Bound {
        // The input view is attached to a real activity so it gets laid out. The field is focused
        // before input starts, and onStartInputView comes last because it fills the strip created
        // by onCreateInputView.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val edit = EditText(a).apply(setup)
        val info = EditorInfo()
        val kb = Robolectric.buildService(DorranorKeyboard::class.java).create().get()
        val v = kb.onCreateInputView()
        a.setContentView(FrameLayout(a).apply {
            addView(edit, FrameLayout.LayoutParams(-1, -2))
            addView(v, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        })
        edit.requestFocus()
        (kb.onCreateInputMethodInterface() as InputMethod).startInput(edit.onCreateInputConnection(info), info)
        kb.onStartInputView(info, false)
        idle(50)
        return Bound(kb, edit, v, a)
    }

    /** A chat app in front: its messages (left: theirs, right: mine) and an input field. */
    class Chat(val activity: Activity, val input: EditText)

    fun chat(vararg lines: Pair<String, Boolean>, typing: Boolean = true): Chat {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        /**
         * Lines marked mine are aligned to the end, so their centres fall right of the middle,
         * which Extractor reads as the user's own.
         */
        for ((t, mine) in lines) col.addView(TextView(a).apply { text = t; textSize = 16f; setTextColor(Color.BLACK) },
            LinearLayout.LayoutParams(-2, -2).apply { gravity = if (mine) Gravity.END else Gravity.START; setMargins(24, 16, 24, 16) })
        val input = EditText(a).apply { hint = "Message" }
        /**
         * A weighted spacer pushes the input field to the bottom.
         */
        col.addView(View(a), LinearLayout.LayoutParams(-1, 0, 1f))
        /**
         * With typing false, there is no editable node, so the Read's chat flag stays false.
         */
        if (typing) col.addView(input, LinearLayout.LayoutParams(-1, -2))
        a.setContentView(col)
        idle(50)
        return Chat(a, input)
    }

    /** The accessibility host: connects the service and shows it `pkg` in front with `screen`'s node tree. */
    fun connect(): ReaderService {
        val s = Robolectric.buildService(ReaderService::class.java).create().get()
        // onServiceConnected is protected on AccessibilityService, so it is called through
        // reflection.
        ReflectionHelpers.callInstanceMethod<Any>(s, "onServiceConnected")
        return s
    }

    fun front(s: ReaderService, pkg: String, screen: Activity?) {
        // A null screen leaves no root window, so Extractor.read returns null.
        shadowOf(s).setRootInActiveWindow(screen?.let { nodes(it.findViewById<View>(android.R.id.content)!!, pkg) })
        s.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        idle(50)
    }

    private fun nodes(v: View, pkg: String): AccessibilityNodeInfo {
        val n = AccessibilityNodeInfo.obtain()
        n.packageName = pkg
        // Node bounds come from each view's on-screen position and size.
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        n.setBoundsInScreen(Rect(at[0], at[1], at[0] + v.width, at[1] + v.height))
        // EditText is a TextView, so checking it first keeps a field's text out of the read lines.
        if (v is EditText) {
            n.isEditable = true
            // SET_TEXT on the node writes into the EditText, so a chosen reply shows up in the
            // view.
            shadowOf(n).setOnPerformActionListener { action, args ->
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) v.setText(args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
                true
            }
        } else if (v is TextView) n.text = v.text
        // Children are mirrored recursively in view order.
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) shadowOf(n).addChild(nodes(v.getChildAt(i)!!, pkg))
        return n
    }

    /** The service's overlay windows, newest last. */
    fun windows(s: ReaderService): List<View> = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(s.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }

    /** Draws `under` and the overlay windows over it where their layout params put them, into target/name. */
    fun png(name: String, under: View, overlays: List<View> = emptyList()) {
        // Idles 20 ms first so pending layout and drawing run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        val b = Bitmap.createBitmap(under.width.coerceAtLeast(1), under.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        under.draw(c)
        for (v in overlays) if (v.visibility == View.VISIBLE) {
            val lp = v.layoutParams as WindowManager.LayoutParams
            // Right and bottom gravity measure the offset from the far edge: with width 1080, a
            // view 60 wide and x = 0, it is drawn at x = 1020.
            val x = if (lp.gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT) b.width - v.width - lp.x else lp.x
            val y = if (lp.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM) b.height - v.height - lp.y else lp.y
            c.save(); c.translate(x.toFloat(), y.toFloat()); v.draw(c); c.restore()
        }
        File("target").mkdirs()
        // The image is written as target/<name>; PNG is lossless, so the quality value has no
        // effect.
        File("target/$name").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
