package app.dorranor

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Line icons drawn into an s-by-s box centred on (cx,cy): stroked, round caps/joins, 0.085 * s stroke.
object Icons {
    /**
     * Sets style, caps, joins and stroke width on p and leaves them changed; the style ends as
     * FILL, and "numrow" also leaves textAlign and textSize set. An unknown name draws nothing.
     */
    fun draw(c: Canvas, name: String, cx: Float, cy: Float, s: Float, p: Paint) {
        // f is half the box, so coordinates of ±f reach its edges. For s = 48, f = 24 and the
        // stroke is 4.08.
        val f = s / 2
        p.apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; strokeWidth = s * 0.085f }
        // One path per call; "spark" adds both stars to it and fills them in a single draw.
        val pa = Path()
        when (name) {
            "undo" -> { c.drawArc(RectF(cx - f * 0.6f, cy - f * 0.45f, cx + f * 0.7f, cy + f * 0.65f), 200f, 250f, false, p)
                c.arrow(p, cx - f * 0.58f, cy - f * 0.05f, -1) }
            "up" -> { c.drawLine(cx, cy + f * 0.55f, cx, cy - f * 0.55f, p); pa.moveTo(cx - f * 0.45f, cy - f * 0.1f); pa.lineTo(cx, cy - f * 0.58f); pa.lineTo(cx + f * 0.45f, cy - f * 0.1f); c.drawPath(pa, p) }
            /* Backspace key: a tag shape with an X inside. */
            "back" -> { pa.moveTo(cx - f * 0.85f, cy); pa.lineTo(cx - f * 0.4f, cy - f * 0.55f); pa.lineTo(cx + f * 0.8f, cy - f * 0.55f); pa.lineTo(cx + f * 0.8f, cy + f * 0.55f); pa.lineTo(cx - f * 0.4f, cy + f * 0.55f); pa.close(); c.drawPath(pa, p)
                c.drawLine(cx - f * 0.02f, cy - f * 0.22f, cx + f * 0.42f, cy + f * 0.22f, p); c.drawLine(cx + f * 0.42f, cy - f * 0.22f, cx - f * 0.02f, cy + f * 0.22f, p) }
            /* Caps-lock key: the shift arrow filled, then a stroked underline bar. */
            "caps" -> { pa.moveTo(cx, cy - f * 0.72f); pa.lineTo(cx + f * 0.68f, cy + f * 0.02f); pa.lineTo(cx + f * 0.3f, cy + f * 0.02f); pa.lineTo(cx + f * 0.3f, cy + f * 0.6f); pa.lineTo(cx - f * 0.3f, cy + f * 0.6f); pa.lineTo(cx - f * 0.3f, cy + f * 0.02f); pa.lineTo(cx - f * 0.68f, cy + f * 0.02f); pa.close(); p.style = Paint.Style.FILL; c.drawPath(pa, p); p.style = Paint.Style.STROKE; c.drawLine(cx - f * 0.3f, cy + f * 0.85f, cx + f * 0.3f, cy + f * 0.85f, p) }
            /* Shift key: the same arrow, outlined only. */
            "shiftOn", "shift" -> {
                pa.moveTo(cx, cy - f * 0.72f)
                pa.lineTo(cx + f * 0.68f, cy + f * 0.02f)
                pa.lineTo(cx + f * 0.3f, cy + f * 0.02f)
                pa.lineTo(cx + f * 0.3f, cy + f * 0.6f)
                pa.lineTo(cx - f * 0.3f, cy + f * 0.6f)
                pa.lineTo(cx - f * 0.3f, cy + f * 0.02f)
                pa.lineTo(cx - f * 0.68f, cy + f * 0.02f)
                pa.close()
                c.drawPath(pa, p)
            }
            "gear" -> { /* gear — hub, eight spokes and an outer ring */
                c.drawCircle(cx, cy, f * 0.28f, p)
                // Spokes every 45°, from 0.5 f to 0.78 f. The 0.55 f ring drawn after them crosses
                // every spoke.
                for (i in 0 until 8) { val a = i * PI / 4; val r1 = (f * 0.5f).toDouble(); val r2 = (f * 0.78f).toDouble()
                    c.drawLine((cos(a) * r1).toFloat() + cx, cy + (r1 * sin(a)).toFloat(), (cos(a) * r2).toFloat() + cx, cy + (r2 * sin(a)).toFloat(), p) }
                c.drawCircle(cx, cy, f * 0.55f, p)
            }
            "left" -> c.drawChevron(p, cx, cy, f, -1)
            "right" -> c.drawChevron(p, cx, cy, f, 1)
            "down" -> c.drawArrow(p, cx, cy, f, 0f, 1f)
            /* Search — ring plus handle. */
            "search" -> { c.drawCircle(cx - f * 0.12f, cy - f * 0.12f, f * 0.45f, p)
                c.drawLine(cx + f * 0.22f, cy + f * 0.22f, cx + f * 0.65f, cy + f * 0.65f, p) }
            "edit" -> { c.drawLine(cx, cy - f * 0.7f, cx, cy + f * 0.7f, p); c.drawLine(cx - f * 0.22f, cy - f * 0.7f, cx + f * 0.22f, cy - f * 0.7f, p)
                c.drawLine(cx - f * 0.22f, cy + f * 0.7f, cx + f * 0.22f, cy + f * 0.7f, p); c.arrow(p, cx - f * 0.45f, cy, -1); c.arrow(p, cx + f * 0.45f, cy, 1) }
            "copy" -> { val r = s * 0.06f; c.drawRoundRect(RectF(cx - f * 0.35f, cy - f * 0.35f, cx + f * 0.7f, cy + f * 0.7f), r, r, p); c.drawRoundRect(RectF(cx - f * 0.7f, cy - f * 0.7f, cx + f * 0.35f, cy + f * 0.35f), r, r, p) }
            "more" -> { p.style = Paint.Style.FILL; for (dx in listOf(-f * 0.55f, 0f, f * 0.55f)) c.drawCircle(cx + dx, cy, s * 0.075f, p) }
            /* Number row — a "123" label drawn as filled text. */
            "numrow" -> { p.style = Paint.Style.FILL; p.textAlign = Paint.Align.CENTER; p.textSize = s * 0.5f; c.drawText("123", cx, cy + s * 0.17f, p) }
            /* Select — a dashed region. */
            "select" -> { p.pathEffect = DashPathEffect(floatArrayOf(s * 0.1f, s * 0.08f), 0f)
                c.drawRoundRect(RectF(cx - f * 0.7f, cy - f * 0.5f, cx + f * 0.7f, cy + f * 0.5f), s * 0.06f, s * 0.06f, p)
                p.pathEffect = null }
            "globe" -> { val r = f * 0.78f; c.drawCircle(cx, cy, r, p)
                c.drawOval(RectF(cx - f * 0.34f, cy - r, cx + f * 0.34f, cy + r), p)
                c.drawLine(cx - r, cy, cx + r, cy, p) }
            /* Dashed oval with a filled dot at its upper right. */
            "circle" -> { val dot = s * 0.07f; p.pathEffect = DashPathEffect(floatArrayOf(s * 0.12f, dot), 0f)
                c.drawOval(RectF(cx - f * 0.8f, cy - f * 0.55f, cx + f * 0.8f, cy + f * 0.55f), p)
                p.pathEffect = null; p.style = Paint.Style.FILL; c.drawCircle(cx + f * 0.62f, cy - f * 0.42f, dot, p) }
            "onehand" -> { val r = s * 0.1f; c.drawRoundRect(RectF(cx - f * 0.45f, cy - f * 0.75f, cx + f * 0.45f, cy + f * 0.75f), r, r, p)
                c.drawLine(cx - f * 0.45f, cy + f * 0.15f, cx + f * 0.45f, cy + f * 0.15f, p) }
            /* Keyboard — outline, two rows of four dot keys and a space bar. */
            "kb" -> { val r = s * 0.08f; c.drawRoundRect(RectF(cx - f * 0.8f, cy - f * 0.5f, cx + f * 0.8f, cy + f * 0.5f), r, r, p)
                p.style = Paint.Style.FILL
                // Key centres fall at x = -0.48, -0.16, 0.16 and 0.48 f, on rows y = -0.18 f and
                // 0.12 f.
                for (row in 0 until 2) for (key in 0 until 4) c.drawCircle(cx - f * 0.48f + key * f * 0.32f, cy - f * 0.18f + row * f * 0.3f, s * 0.035f, p)
                p.style = Paint.Style.STROKE
                c.drawLine(cx - f * 0.35f, cy + f * 0.3f, cx + f * 0.35f, cy + f * 0.3f, p) }
            "all" -> { val r = s * 0.06f; c.drawRoundRect(RectF(cx - f * 0.7f, cy - f * 0.5f, cx + f * 0.7f, cy + f * 0.5f), r, r, p)
                p.style = Paint.Style.FILL; c.drawRect(cx - f * 0.45f, cy - f * 0.25f, cx + f * 0.45f, cy + f * 0.25f, p) }
            /* Scissors — two rings and crossed blades. */
            "cut" -> { val ringX = f * 0.38f; val ringY = cy + f * 0.45f; val ringR = f * 0.22f
                c.drawCircle(cx - ringX, ringY, ringR, p); c.drawCircle(cx + ringX, ringY, ringR, p)
                val bladeY = cy + f * 0.3f; val tipX = f * 0.4f; val tipY = cy - f * 0.7f
                // Each blade runs from one ring's inner side to the opposite tip, so the two cross
                // above the rings.
                c.drawLine(cx - ringR, bladeY, cx + tipX, tipY, p); c.drawLine(cx + ringR, bladeY, cx - tipX, tipY, p) }
            /* Start/End of line — an arrow against a vertical line edge. */
            "end" -> { c.drawArrow(p, cx - f * 0.1f, cy, f * 0.8f, 1f, 0f); val x = cx + f * 0.7f; c.drawLine(x, cy - f * 0.5f, x, cy + f * 0.5f, p) }
            "start" -> { c.drawArrow(p, cx + f * 0.1f, cy, f * 0.8f, -1f, 0f); val x = cx - f * 0.7f; c.drawLine(x, cy - f * 0.5f, x, cy + f * 0.5f, p) }
            "mic" -> { val w = f * 0.27f; c.drawRoundRect(RectF(cx - w, cy - f * 0.8f, cx + w, cy + f * 0.22f), w, w, p)
                val arcBottom = cy + f * 0.5f
                // A 150° sweep from 15° passes through the bottom (90°), giving a U under the
                // capsule. The stand starts at its lowest point.
                c.drawArc(RectF(cx - f * 0.55f, cy - f * 0.42f, cx + f * 0.55f, arcBottom), 15f, 150f, false, p)
                val base = cy + f * 0.8f; c.drawLine(cx, arcBottom, cx, base, p); c.drawLine(cx - f * 0.25f, base, cx + f * 0.25f, base, p) }
            "upa" -> c.drawArrow(p, cx, cy, f, 0f, -1f)
            /* Clipboard — board, clip tab and two text lines. */
            "clip", "paste" -> { val r = s * 0.1f; c.drawRoundRect(RectF(cx - f * 0.55f, cy - f * 0.62f, cx + f * 0.55f, cy + f * 0.78f), r, r, p)
                val l = cx - f * 0.28f; val rt = cx + f * 0.28f; val tabR = s * 0.06f
                c.drawRoundRect(RectF(l, cy - f * 0.8f, rt, cy - f * 0.48f), tabR, tabR, p)
                c.drawLine(l, cy - f * 0.05f, rt, cy - f * 0.05f, p); c.drawLine(l, cy + f * 0.3f, cx + f * 0.12f, cy + f * 0.3f, p) }
            "done" -> { pa.moveTo(cx - f * 0.6f, cy); pa.lineTo(cx - f * 0.15f, cy + f * 0.45f); pa.lineTo(cx + f * 0.65f, cy - f * 0.45f); c.drawPath(pa, p) }
            "hand" -> { val top = cy - f * 0.2f; val r = s * 0.15f
                c.drawRoundRect(RectF(cx - f * 0.3f, top, cx + f * 0.5f, cy + f * 0.75f), r, r, p)
                val x = cx - f * 0.1f; c.drawLine(x, top, x, cy - f * 0.8f, p) }
            "send" -> { val x = cx - f * 0.7f; pa.moveTo(x, cy - f * 0.6f); pa.lineTo(cx + f * 0.75f, cy); pa.lineTo(x, cy + f * 0.6f); pa.lineTo(cx - f * 0.45f, cy); pa.close(); c.drawPath(pa, p) }
            "size" -> { val r = s * 0.08f; c.drawRoundRect(RectF(cx - f * 0.7f, cy - f * 0.7f, cx + f * 0.7f, cy + f * 0.7f), r, r, p)
                c.drawArrow(p, cx, cy, f * 0.6f, 0f, -1f); c.drawArrow(p, cx, cy, f * 0.6f, 0f, 1f) }
            "close" -> { val d = f * 0.55f; c.drawLine(cx - d, cy - d, cx + d, cy + d, p); c.drawLine(cx + d, cy - d, cx - d, cy + d, p) }
            "emoji" -> { c.drawCircle(cx, cy, f * 0.78f, p); p.style = Paint.Style.FILL
                val eyeY = cy - f * 0.2f; val eyeR = s * 0.06f
                c.drawCircle(cx - f * 0.28f, eyeY, eyeR, p); c.drawCircle(cx + f * 0.28f, eyeY, eyeR, p)
                p.style = Paint.Style.STROKE
                c.drawArc(RectF(cx - f * 0.42f, eyeY, cx + f * 0.42f, cy + f * 0.45f), 20f, 140f, false, p) }
            /* Return arrow: down the right side, left along the bottom, arrowhead at the end. */
            "enter" -> { val x = cx + f * 0.6f; val y = cy + f * 0.15f
                pa.moveTo(x, cy - f * 0.55f); pa.lineTo(x, y); pa.lineTo(cx - f * 0.6f, y); c.drawPath(pa, p)
                c.arrow(p, cx - f * 0.55f, y, -1) }
            /* Sparkle — a large and a small four-point spark, filled. */
            "spark" -> { drawStar(pa, cx - f * 0.12f, cy + f * 0.08f, f * 0.62f); drawStar(pa, cx + f * 0.52f, cy - f * 0.5f, f * 0.28f)
                p.style = Paint.Style.FILL; c.drawPath(pa, p) }
        }
        // Callers always get the paint back with FILL style, whatever the icon switched.
        p.style = Paint.Style.FILL
    }

    /* 4-point sparkle — a concave diamond of radius r. */
    private fun drawStar(path: Path, cx: Float, cy: Float, r: Float) {
        // Each quad uses the centre as its control point, which pulls the edges inward. The spark
        // is added to the given path without resetting it.
        path.moveTo(cx, cy - r); path.quadTo(cx, cy, cx + r, cy); path.quadTo(cx, cy, cx, cy + r)
        path.quadTo(cx, cy, cx - r, cy); path.quadTo(cx, cy, cx, cy - r); path.close()
    }

    /* Arrowhead with its tip at (tx,ty), pointing right for dir = 1 and left for dir = -1. */
    private fun Canvas.arrow(p: Paint, tx: Float, ty: Float, dir: Int) {
        // Arm length follows the current stroke width, so this relies on draw having set it. At s
        // = 48 it is 2.2 × 4.08 ≈ 9 px.
        val len = p.strokeWidth * 2.2f
        drawLine(tx, ty, tx - dir * len, ty - len, p)
        drawLine(tx, ty, tx - dir * len, ty + len, p)
    }

    /* Line through (cx,cy) along (dx,dy), 0.6 * r each way, with a 0.35 * r
       arrowhead at the (cx+dx*0.6r, cy+dy*0.6r) end. */
    private fun Canvas.drawArrow(p: Paint, cx: Float, cy: Float, r: Float, dx: Float, dy: Float) {
        val shaft = r * 0.6f
        val tx = cx + dx * shaft; val ty = cy + dy * shaft
        drawLine(cx - dx * shaft, cy - dy * shaft, tx, ty, p)
        val head = r * 0.35f
        // The head geometry assumes (dx,dy) is an axis unit vector: dx == 0 means vertical,
        // anything else is treated as horizontal.
        if (dx == 0f) {
            drawLine(tx, ty, tx - head, ty - dy * head, p)
            drawLine(tx, ty, tx + head, ty - dy * head, p)
        } else {
            drawLine(tx, ty, tx - dx * head, ty - head, p)
            drawLine(tx, ty, tx - dx * head, ty + head, p)
        }
    }

    /**
     * Tip at cx + dir·0.2 r, arms going back to cx − dir·0.25 r at ±0.45 r, so dir = 1 points
     * right.
     */
    private fun Canvas.drawChevron(p: Paint, cx: Float, cy: Float, r: Float, dir: Int) {
        val s = r * 0.45f
        drawLine(cx + dir * r * 0.2f, cy, cx - dir * r * 0.25f, cy - s, p)
        drawLine(cx + dir * r * 0.2f, cy, cx - dir * r * 0.25f, cy + s, p)
    }
}
