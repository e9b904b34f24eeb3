package app.dorranor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

/** Press-preview: a rounded bubble with the lifted key label, drawn just above a
 *  held key, or a row of alternative characters on long-press. */
class PreviewLayer(private val kb: DorranorKeyboard) : View(kb) {
    private val r = RectF(); private val keyR = RectF(); private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT }
    private var label = ""; private var on = false

    // Long-press chooser: a row of variants above the key, the selected one lit.
    private var alts: List<String> = emptyList(); private val altR = RectF(); private var sel = 0; private var cellW = 0f

    // Delayed hide; a new show() cancels it.
    private val hider = Runnable { hide() }

    init {
        // The layer only draws and never takes focus or clicks.
        isClickable = false
        isFocusable = false
    }

    fun show(l: String, kr: RectF, offY: Float) {
        // Clearing alts makes onDraw draw the single bubble rather than the variant row.
        removeCallbacks(hider); alts = emptyList(); label = l
        keyR.set(kr.left, kr.top + offY, kr.right, kr.bottom + offY)
        // The bubble is 18% wider and 5% taller than the key, so a 100×80 key gives 118×84. It
        // spans from bh above the key down to the key's bottom.
        val bw = kr.width() * 1.18f; val bh = kr.height() * 1.05f
        val cx = keyR.centerX(); r.set(cx - bw / 2, keyR.top - bh, cx + bw / 2, keyR.bottom)
        // Shifts rather than shrinks, keeping a 2dp margin on each side.
        if (r.left < kb.dp(2f)) r.offset(kb.dp(2f) - r.left, 0f)
        if (r.right > width - kb.dp(2f)) r.offset(width - kb.dp(2f) - r.right, 0f)
        // Trims the top instead of shifting, so near the top edge the bubble gets shorter.
        if (r.top < 0) r.top = 0f
        on = true; invalidate()
    }

    fun showAlts(list: List<String>, kr: RectF, offY: Float, s: Int) {
        removeCallbacks(hider); alts = list; sel = s
        cellW = kr.width() * 0.95f
        // Each cell is 95% of the key width, plus 4dp of padding at each end.
        val bw = cellW * list.size + kb.dp(8f); val bh = kr.height() * 1.05f
        var left = kr.left - kb.dp(4f)
        if (left + bw > width - kb.dp(2f)) left = width - kb.dp(2f) - bw
        // Applied after the right-edge check, so the left margin wins when the row is wider than
        // the view.
        if (left < kb.dp(2f)) left = kb.dp(2f)
        // A 6dp gap above the key, clamped so the row never starts above the view.
        val top = (kr.top + offY - bh - kb.dp(6f)).coerceAtLeast(0f)
        altR.set(left, top, left + bw, top + bh)
        on = true; invalidate()
    }

    /** Which variant a touch x is over → its index; lights + buzzes when it changes. */
    fun altIndexAt(x: Float): Int {
        if (alts.isEmpty()) return 0
        // Subtracts the 4dp padding before dividing into cells. Touches past either end select the
        // first or last variant.
        val i = (((x - altR.left - kb.dp(4f)) / cellW).toInt()).coerceIn(0, alts.size - 1)
        // Feedback fires only when the selection moves, not on every move event.
        if (i != sel) { sel = i; kb.feedback(0); invalidate() }
        return i
    }

    fun hide() { removeCallbacks(hider); alts = emptyList(); if (on) { on = false; invalidate() } }

    /** Dismiss after a short beat instead of instantly. */
    fun hideSoon() { removeCallbacks(hider); postDelayed(hider, 60L) }

    override fun onDraw(c: Canvas) {
        if (!on) return
        // Variant row, the selected one drawn on the accent colour.
        if (alts.isNotEmpty()) {
            p.color = Color.argb(70, 0, 0, 0)  // soft drop shadow under the bubble
            c.drawRoundRect(altR.left, altR.top + kb.dp(2f), altR.right, altR.bottom + kb.dp(2f), kb.dp(12f), kb.dp(12f), p)
            p.color = kb.BUBBLE; c.drawRoundRect(altR, kb.dp(12f), kb.dp(12f), p)
            tp.textSize = kb.dp(24f)
            alts.forEachIndexed { i, a ->
                val cx = altR.left + kb.dp(4f) + i * cellW
                if (i == sel) { p.color = kb.ACCENT; c.drawRoundRect(cx + kb.dp(2f), altR.top + kb.dp(4f), cx + cellW - kb.dp(2f), altR.bottom - kb.dp(4f), kb.dp(9f), kb.dp(9f), p) }
                tp.color = if (i == sel) kb.ON_ACCENT else kb.INK
                // Subtracting half of ascent+descent centres the glyphs vertically.
                c.drawText(a, cx + cellW / 2, altR.centerY() - (tp.descent() + tp.ascent()) / 2, tp)
            }
            return
        }
        // Shadow + bubble + label.
        p.color = Color.argb(60, 0, 0, 0)
        c.drawRoundRect(r.left, r.top + kb.dp(2f), r.right, r.bottom + kb.dp(2f), kb.dp(12f), kb.dp(12f), p)
        p.color = kb.BUBBLE; c.drawRoundRect(r, kb.dp(12f), kb.dp(12f), p)
        tp.color = kb.INK; tp.textSize = kb.dp(32f)
        // The label sits 55% of the way from the bubble top to the key top, in the part above the
        // key.
        val ty = r.top + (keyR.top - r.top) * 0.55f
        c.drawText(label, r.centerX(), ty - (tp.descent() + tp.ascent()) / 2, tp)
    }
}
