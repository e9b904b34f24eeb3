/*
 * Draws seven rounded bars with one-letter weekday labels under them, where the last slot is today
 * and each bar's height is scaled to the largest entry in values. Callers write values directly,
 * and no setter triggers a redraw, so changes appear only when the view next draws.
 */
package app.dorranor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import java.util.Calendar

/** The usage chart: seven day bars, today in accent orange. */
internal class Bars(ctx: Context) : View(ctx) {
    val values = IntArray(7)
    private val d = ctx.resources.displayMetrics.density
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#8A877F")
        textSize = 11f * ctx.resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }
    /**
     * Labels are built once, when the view is created: index 0 is six days ago and index 6 is
     * today.
     */
    private val days = (6 downTo 0).map {
        val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, -it)
        "SMTWTFS"[c.get(Calendar.DAY_OF_WEEK) - 1].toString()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val labelH = 18 * d
        val slot = w / 7
        val bar = slot * 0.42f
        // A floor of 1 keeps all-zero data from dividing by zero.
        val max = maxOf(1, values.maxOrNull() ?: 1)
        for (i in 0 until 7) {
            val cx = slot * i + slot / 2
            // Example: with 100px of usable height, a max of 10 and a value of 5, the bar is 50px;
            // zero values still draw a 6dp stub.
            val bh = maxOf(6 * d, (h - labelH - 4 * d) * values[i] / max)
            // Today is always orange; other days are dark when nonzero and pale when zero.
            p.color = if (i == 6) Color.parseColor("#FF7A59")
                      else if (values[i] > 0) Color.parseColor("#121212") else Color.parseColor("#E6E3DC")
            c.drawRoundRect(RectF(cx - bar / 2, h - labelH - bh, cx + bar / 2, h - labelH), bar / 2, bar / 2, p)
            c.drawText(days[i], cx, h - 3 * d, tp)
        }
    }
}
