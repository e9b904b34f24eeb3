/*
 * Draws one of four stroke glyphs, chosen by `kind`: 0, 1, 2, or any other value for the last.
 * `on` switches colour, stroke width and, for the sparkle only, fill. All coordinates are in grid
 * units, so the same numbers render at any view size.
 */
package app.dorranor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

// Bottom-nav glyphs, drawn as strokes on a 24x24 grid scaled to the view width.
internal class NavIcon(ctx: Context, private val kind: Int) : View(ctx) {
    /**
     * Read only inside onDraw, so a change appears at the next redraw.
     */
    var on = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    override fun onDraw(c: Canvas) {
        // Only width sets the scale: a 48px-wide view gives s = 2, and the grid covers 48x48 from
        // the top-left whatever the height.
        val s = width / 24f
        // Paired with restore at the end so the scale does not carry into later drawing on the
        // canvas.
        c.save(); c.scale(s, s)
        paint.color = Color.parseColor(if (on) "#121212" else "#8A877F")
        paint.strokeWidth = if (on) 2.1f else 1.7f
        // Reset on every draw because the sparkle case can leave the paint in FILL_AND_STROKE.
        paint.style = Paint.Style.STROKE
        when (kind) {
            0 -> {   // house
                val p = Path().apply { moveTo(3.5f, 11f); lineTo(12f, 4f); lineTo(20.5f, 11f) }
                c.drawPath(p, paint)
                c.drawRoundRect(RectF(6f, 10f, 18f, 20.5f), 2.5f, 2.5f, paint)
                // Door: an open path rising from the body's bottom edge, so it has no bottom
                // stroke.
                c.drawPath(Path().apply { moveTo(10.5f, 20.5f); lineTo(10.5f, 15.5f); lineTo(13.5f, 15.5f); lineTo(13.5f, 20.5f) }, paint)
            }
            1 -> {   // sparkle
                val p = Path().apply {
                    // Four quadratic curves pulled toward the centre make a four-pointed star with
                    // tips at 3 and 21 on each axis.
                    moveTo(12f, 3f); quadTo(13f, 11f, 21f, 12f); quadTo(13f, 13f, 12f, 21f)
                    quadTo(11f, 13f, 3f, 12f); quadTo(11f, 11f, 12f, 3f); close()
                }
                if (on) paint.style = Paint.Style.FILL_AND_STROKE
                c.drawPath(p, paint)
            }
            2 -> {   // chat bubble
                c.drawRoundRect(RectF(3f, 4.5f, 21f, 16.5f), 4f, 4f, paint)
                // Tail below the bubble's bottom edge at 16.5.
                c.drawPath(Path().apply { moveTo(8f, 16.5f); lineTo(7.5f, 20.5f); lineTo(12f, 16.5f) }, paint)
                c.drawLine(7.5f, 9f, 16.5f, 9f, paint)
                c.drawLine(7.5f, 12.2f, 13f, 12.2f, paint)
            }
            else -> {   // head + shoulders
                c.drawCircle(12f, 8.5f, 3.8f, paint)
                // Shoulders: one cubic arc whose control points sit at y 15.
                c.drawPath(Path().apply { moveTo(4.5f, 20.5f); cubicTo(5.5f, 15f, 18.5f, 15f, 19.5f, 20.5f) }, paint)
            }
        }
        c.restore()
    }
}
