package app.dorranor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

// 8-column emoji grid that sizes to its content and draws only the rows that
// intersect the clip.
class EmojiGrid(
    ctx: Context,
    private val items: List<String>,
    private val cellH: Float,
    size: Float,
    pressColor: Int,
    private val onPick: (String) -> Unit
) : View(ctx) {
    private val cols = 8
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = size
    }
    private val hi = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = pressColor }
    private val clip = Rect()
    /**
     * -1 means no cell is pressed.
     */
    private var down = -1
    private var dx = 0f; private var dy = 0f              // tap-vs-drag guard
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop

    /**
     * Ceiling division. For example, 17 items give 3 rows, the last holding one.
     */
    private val rows get() = (items.size + cols - 1) / cols

    /**
     * Width comes straight from the spec. Height is never below 1 px, even when there are no
     * items.
     */
    override fun onMeasure(w: Int, h: Int) =
        setMeasuredDimension(MeasureSpec.getSize(w), (rows * cellH).toInt().coerceAtLeast(1))

    override fun onDraw(c: Canvas) {
        if (items.isEmpty()) return
        val cw = width.toFloat() / cols
        c.getClipBounds(clip)
        // Example: with cellH 48 and a clip of 100..300, only rows 2 through 6 are drawn.
        val r0 = (clip.top / cellH).toInt().coerceAtLeast(0)
        val r1 = (clip.bottom / cellH).toInt().coerceAtMost(rows - 1)
        // baseline that centers the glyph in the cell: (ascent + descent) is the
        // glyph's own vertical extent, independent of leading.
        val base = -(p.ascent() + p.descent()) / 2f
        for (r in r0..r1) for (col in 0 until cols) {
            val i = r * cols + col
            // The last row may be partial, so stop at the first missing item.
            if (i >= items.size) break
            val cx = col * cw + cw / 2f
            val cy = r * cellH + cellH / 2f
            if (i == down) c.drawRoundRect(
                col * cw + 2f, cy - cellH / 2f + 2f,
                col * cw + cw - 2f, cy + cellH / 2f - 2f, 14f, 14f, hi)
            c.drawText(items[i], cx, cy + base, p)
        }
    }

    private fun at(x: Float, y: Float): Int {
        if (width == 0) return -1
        val cw = width.toFloat() / cols
        // The column is clamped but the row is not. A touch below the last item yields -1 through
        // the index check.
        val col = (x / cw).toInt().coerceIn(0, cols - 1)
        val row = (y / cellH).toInt()
        val i = row * cols + col
        return if (i in items.indices) i else -1
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { down = at(e.x, e.y); dx = e.x; dy = e.y; invalidate() }
            // sliding past the slop means the parent is scrolling, not a
            // tap on a glyph — drop our guess so nothing is picked.
            MotionEvent.ACTION_MOVE -> if (down >= 0 &&
                (abs(e.x - dx) > slop || abs(e.y - dy) > slop)) { down = -1; invalidate() }
            MotionEvent.ACTION_UP -> {
                val i = down; down = -1; invalidate()
                // A pick needs the finger to lift on the same cell it went down on, with no slop
                // exceeded in between.
                if (i >= 0 && i == at(e.x, e.y)) { performClick(); onPick(items[i]) }
            }
            MotionEvent.ACTION_CANCEL -> { down = -1; invalidate() }
        }
        return true
    }

    // report taps as clicks for accessibility
    override fun performClick(): Boolean { super.performClick(); return true }
}
