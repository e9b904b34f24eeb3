package app.dorranor

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

/** Reads the active window's node tree into a Read. */
object Extractor {
    /** One line of text on screen; `mine` when it sits on the right half (the user's own). */
    data class Line(val text: String, val mine: Boolean)

    fun read(s: AccessibilityService): Read? {
        val root = s.rootInActiveWindow ?: return null
        val pkg = root.packageName?.toString().orEmpty()
        val app = try {
            s.packageManager.getApplicationLabel(s.packageManager.getApplicationInfo(pkg, 0)).toString()
        } catch (_: Exception) { pkg }
        val screen = Rect(); root.getBoundsInScreen(screen)
        val mid = if (screen.width() > 0) screen.centerX() else s.resources.displayMetrics.widthPixels / 2
        val found = ArrayList<Pair<Rect, String>>()
        var chat = false
        fun walk(n: AccessibilityNodeInfo) {
            if (n.isEditable) chat = true
            else n.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { t ->
                found.add(Rect().also { n.getBoundsInScreen(it) } to t)
            }
            for (i in 0 until n.childCount) n.getChild(i)?.let { walk(it) }
        }
        walk(root)
        val lines = found.sortedWith(compareBy({ it.first.top }, { it.first.left }))
            .map { (r, t) -> Line(t, r.centerX() > mid) }
        return Read(lines, app, pkg, chat).apply { full = lines.joinToString("\n") { it.text } }
    }

    /** The first editable field of the active window, where a reply goes. */
    fun input(s: AccessibilityService): AccessibilityNodeInfo? {
        fun find(n: AccessibilityNodeInfo): AccessibilityNodeInfo? {
            if (n.isEditable) return n
            for (i in 0 until n.childCount) n.getChild(i)?.let { c -> find(c)?.let { return it } }
            return null
        }
        return s.rootInActiveWindow?.let { find(it) }
    }
}
