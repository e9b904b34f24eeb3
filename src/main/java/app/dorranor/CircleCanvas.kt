package app.dorranor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Screenshot canvas for picking a region: holding still at the start of a gesture
// drags out a rectangle, a freehand stroke closes into its own outline.
internal class CircleCanvas(ctx: Context, private val shot: Bitmap) : View(ctx) {
    /**
     * Pixels per dp; every size below is written in dp and multiplied by this.
     */
    private val d = ctx.resources.displayMetrics.density
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glow = stroke()
    private val mid = stroke()
    private val core = stroke().apply { color = Color.WHITE }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val live = Path()
    private var liveShader: Shader? = null
    /**
     * fx/fy is the latest finger point, where the live dot is drawn.
     */
    private var lastX = 0f; private var lastY = 0f; private var fx = 0f; private var fy = 0f
    // gesture state
    private var rectMode = false           // held still at the start → rectangle
    private val boxRect = RectF()
    private var downX = 0f; private var downY = 0f
    /**
     * Compared per axis, not as a distance, in both the hold check and the wander check.
     */
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val thin = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE
    }
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.argb(70, 0, 0, 0)
    }
    private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeCap = Paint.Cap.ROUND
    }
    private val holdForBox = Runnable {
        // armed by ACTION_DOWN when the draw begins, but only kept alive while the
        // finger hasn't yet travelled meaningfully — the moment movement is detected,
        // the move handler removes this callback. if it fires, we go into box mode.
        if (drawing && !wandered) {
            rectMode = true
            live.reset()
            // box anchored at actual touch; user drags it wherever they want afterward
            boxRect.set(downX, downY, downX, downY)
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            invalidate()
        }
    }
    private var drawing = false
    private var wandered = false          // has movement crossed slop while drawing?
    // the finished selection (closed path)
    private var sel: Path? = null
    private var selIsBox = false
    private val selBounds = RectF()
    private val segPath = Path()
    private val pm = PathMeasure()
    private val rot = Matrix()
    /**
     * Measured once per selection in ACTION_UP, with the path force-closed.
     */
    private var selLen = 0f
    private var selT = 0f      // 0→1 fade-in of the selection
    private var drawIn = 0f    // 0→1 crisp trim of the stroke revealing in drawing order
    private var t = 0f         // phase — loops forever
    // open state: the intro shimmer that sets the scene, and the text-focus wash.
    var locked = false         // while set, touches are swallowed
    var onStart = {}           // called when a new gesture replaces the selection
    private var intro = 0f
    // 0→1: blur plus a light wash over the whole frame
    private var focus = 0f
    var onSelected: (RectF, Path) -> Unit = { _, _ -> }
    /**
     * One pass of t takes 4.8 s. It drives both the edge breathing and one full turn of the
     * outline gradient. It runs only while attached.
     */
    private val loop = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 4800; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { t = it.animatedValue as Float; invalidate() }
    }

    private fun stroke() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    // rounded crop frame with a faint shadow outline, faded by `k` (0→1 reveal).
    // used by the live box drag and the finished box selection.
    private fun cropFrame(c: Canvas, b: RectF, k: Float) {
        // Shade alpha tops out at 50. Both alphas scale with k, so k = 0 draws nothing visible.
        val br = 12f * d
        shade.strokeWidth = 4f * d; shade.alpha = (50 * k).toInt()
        c.drawRoundRect(b, br, br, shade)
        corner.color = LIME; corner.strokeWidth = 2f * d
        corner.alpha = (255 * k).toInt().coerceIn(0, 255)
        c.drawRoundRect(b, br, br, corner)
    }

    fun playIntro() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 460; interpolator = DecelerateInterpolator()
            addUpdateListener { intro = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); loop.start() }
    override fun onDetachedFromWindow() { loop.cancel(); super.onDetachedFromWindow() }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // The gradient runs corner to corner and mirrors past the ends. It is rebuilt on every
        // resize, so it always spans the current size.
        liveShader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(),
            intArrayOf(LIME, LIME_WASH, LIME_LIGHT, LIME), null, Shader.TileMode.MIRROR)
    }

    fun setFocus(f: Float) {
        val v = f.coerceIn(0f, 1f)
        // Changes under 0.01 are skipped, except when v is exactly 0 or 1. That way an animation
        // still lands exactly on fully off or fully on.
        if (abs(v - focus) < 0.01f && v != 0f && v != 1f) return
        focus = v
        // blur grows with the wash; below half a pixel it is removed entirely.
        if (Build.VERSION.SDK_INT >= 31) {
            // Example: at d = 2 and v = 0.5, the blur radius is 26 px. Blur needs API 31, so older
            // devices get only the wash.
            val px = 26f * d * v
            setRenderEffect(if (px < 0.5f) null
                else RenderEffect.createBlurEffect(px, px, Shader.TileMode.CLAMP))
        }
        invalidate()
    }

    // linear mix between two opaque colors
    private fun mix(a: Int, b: Int, f: Float): Int {
        // Channels are truncated toward zero, and alpha is dropped, so the result is always
        // opaque.
        val k = f.coerceIn(0f, 1f)
        return Color.rgb((Color.red(a) + (Color.red(b) - Color.red(a)) * k).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * k).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * k).toInt())
    }
    private fun alpha(c: Int, a: Int) = Color.argb(a.coerceIn(0, 255),
        Color.red(c), Color.green(c), Color.blue(c))

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Nothing is drawn until the view is at least 2 px on each side.
        if (w < 2 || h < 2) return
        c.drawBitmap(shot, null, RectF(0f, 0f, w, h), bmpPaint)
        // gp runs 0.5 → 1 → 0.5 → 0 → 0.5 once per loop. For example, t = 0.25 gives 1.
        val gp = (0.5 + 0.5 * sin(t * 2 * PI)).toFloat()

        val s = sel
        if (s == null) {
            // open frame: soft shimmer along the edges signals "selecting"
            // without hiding the screenshot, which is the thing being chosen.
            fill.shader = null
            fill.color = alpha(LIME, (20 * intro).toInt())
            c.drawRect(0f, 0f, w, h, fill)
            // Example: on a 1080×2400 view the band is 388.8 px deep.
            val band = minOf(w, h) * 0.36f
            // Ranges from 125 to 180 at full intro, and stays 0 until playIntro runs.
            val ea = ((125 + 55 * gp) * intro).toInt()          // open, visible, still breathing
            fun edge(x0: Float, y0: Float, x1: Float, y1: Float, col: Int, a: Int,
                     l: Float, t0: Float, r: Float, b: Float) {
                // Full alpha at the edge, a third at 45% of the band, and fully transparent at its
                // inner end.
                fill.shader = LinearGradient(x0, y0, x1, y1,
                    intArrayOf(alpha(col, a), alpha(col, a / 3), 0),
                    floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
                c.drawRect(l, t0, r, b, fill)
                fill.shader = null
            }
            edge(0f, 0f, 0f, band, mix(LIME, LIME_WASH, gp), ea, 0f, 0f, w, band)                 // top
            edge(0f, h, 0f, h - band, mix(LIME_LIGHT, LIME_PALE, gp), ea, 0f, h - band, w, h)         // bottom
            // The side bands are fainter. For example, 180 becomes 153.
            val ea2 = (ea * 0.85f).toInt()
            edge(0f, 0f, band, 0f, mix(LIME_WASH, LIME_LIGHT, gp), ea2, 0f, 0f, band, h)               // left
            edge(w, 0f, w - band, 0f, mix(LIME_PALE, LIME, gp), ea2, w - band, 0f, w, h)       // right
        } else {
            // dim everything outside the selection so it pops out.
            c.save()
            // Only the area outside the selection is darkened, and it fades in with selT.
            c.clipOutPath(s)
            fill.shader = null
            fill.color = Color.argb((135 * selT).toInt(), 12, 12, 12)
            c.drawRect(0f, 0f, w, h, fill)
            c.restore()
            // the outline traces itself in drawing order while a light gradient
            // rotates around it continuously. crisp ink, no blur.
            if (selIsBox) {
                // box selection: the crop frame, inset by 6dp from the padded bounds
                val m = 6f
                // This undoes the 6 dp padding from ACTION_UP, so the frame sits on the drawn box.
                // An edge clamped to the screen ends up 6 dp inside it.
                val fb = RectF(selBounds.left + m*d, selBounds.top + m*d,
                               selBounds.right - m*d, selBounds.bottom - m*d)
                cropFrame(c, fb, selT)
                // text-focus wash; nothing else is drawn for a box selection.
                if (focus > 0f) {
                    fill.shader = null
                    fill.color = Color.argb((70 * focus).toInt(), 250, 247, 240)
                    c.drawRect(0f, 0f, w, h, fill)
                }
                // The return skips the shared wash below, which is why the wash is repeated here.
                // No live stroke can be pending, because ACTION_DOWN clears sel.
                return
            }
            // Only the first drawIn fraction of the length is drawn, so the outline grows from the
            // path's start point.
            segPath.reset(); pm.getSegment(0f, selLen * drawIn, segPath, true)
            val grad = SweepGradient(selBounds.centerX(), selBounds.centerY(),
                intArrayOf(LIME, LIME_WASH, LIME_LIGHT, LIME_PALE, LIME), null)
            // One full turn per loop pass, pivoting on the selection's centre.
            rot.setRotate(t * 360f, selBounds.centerX(), selBounds.centerY())
            grad.setLocalMatrix(rot)
            // Widest stroke first, so the narrower mid and white core stay visible on top.
            glow.shader = grad; glow.alpha = (100 * selT).toInt(); glow.strokeWidth = 20 * d
            c.drawPath(segPath, glow)
            mid.shader = grad; mid.alpha = 240; mid.strokeWidth = 6.5f * d
            c.drawPath(segPath, mid)
            core.alpha = 235; core.strokeWidth = 2.2f * d
            c.drawPath(segPath, core)
        }
        // text-focus wash: a translucent warm-white veil over the whole frame.
        if (focus > 0f) {
            fill.shader = null
            fill.color = Color.argb((70 * focus).toInt(), 250, 247, 240)
            c.drawRect(0f, 0f, w, h, fill)
        }
        // live drawing only — rubber-band rect or active freehand stroke.
        if (drawing && rectMode) {
            // rectangle: punch out a transparent cutout via clipOutRect, fade the rest of the screenshot.
            val left = min(boxRect.left, boxRect.right)
            val top = min(boxRect.top, boxRect.bottom)
            val right = max(boxRect.left, boxRect.right)
            val bot = max(boxRect.top, boxRect.bottom)
            val frame = RectF(left, top, right, bot)
            c.save()
            c.clipOutRect(frame)
            fill.shader = null
            fill.color = Color.argb(110, 12, 12, 12)
            c.drawRect(0f, 0f, w, h, fill)
            c.restore()
            cropFrame(c, frame, 1f)
        }
        if (drawing && !rectMode && !live.isEmpty) {
            glow.shader = liveShader; glow.alpha = 120; glow.strokeWidth = 22 * d
            c.drawPath(live, glow)
            mid.shader = liveShader; mid.alpha = 245; mid.strokeWidth = 7f * d
            c.drawPath(live, mid)
            core.alpha = 255; core.strokeWidth = 2.6f * d
            c.drawPath(live, core)
            // A translucent halo with a solid white dot at the current finger point.
            dot.color = alpha(LIME, 120); c.drawCircle(fx, fy, 16 * d, dot)
            dot.color = Color.WHITE; c.drawCircle(fx, fy, 6.5f * d, dot)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // while locked, touches are consumed and ignored.
        if (locked) return true
        val x = e.x; val y = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // a new touch drops the finished selection and starts the new gesture.
                if (sel != null) { sel = null; onStart() }
                selIsBox = false
                live.reset(); live.moveTo(x, y); lastX = x; lastY = y; fx = x; fy = y
                drawing = true; rectMode = false; wandered = false
                downX = x; downY = y
                // hold-at-start ⇒ draw a rectangle. a drag that crosses touch slop
                // within that window cancels and stays a freehand path.
                removeCallbacks(holdForBox)
                // Holding within slop for 200 ms switches to box mode.
                postDelayed(holdForBox, 200L)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // Left/top stay at the anchor; only right/bottom follow the finger.
                if (rectMode) {
                    // free-form rectangle: drag wherever, screen-space.
                    boxRect.right = x; boxRect.bottom = y; fx = x; fy = y
                    invalidate()
                    return true
                }
                if (!wandered && (abs(x - downX) > slop || abs(y - downY) > slop)) {
                    wandered = true
                    removeCallbacks(holdForBox)        // user has drawn — no longer a hold-to-box
                }
                // Each raw point is a control point and each segment ends at a midpoint. This
                // smooths the stroke, but the path trails the finger by half a step.
                live.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f)
                lastX = x; lastY = y; fx = x; fy = y
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(holdForBox)
                drawing = false
                // held gestures use the drawn box; freehand strokes close into their own outline.
                val bounds = RectF(); live.computeBounds(bounds, true)
                val m = Path()
                val selBox = RectF(
                    min(boxRect.left, boxRect.right), min(boxRect.top, boxRect.bottom),
                    max(boxRect.left, boxRect.right), max(boxRect.top, boxRect.bottom))
                // Strictly larger than 36×24 dp counts. Anything at or below falls through to the
                // synthesized box.
                val boxSize = selBox.width() > 36 * d && selBox.height() > 24 * d
                // A freehand stroke is synthesized only if both sides are under 30 dp. A long thin
                // stroke is kept and closed as-is.
                if (rectMode && boxSize) { m.addRoundRect(selBox, 12 * d, 12 * d, Path.Direction.CW); selIsBox = true }
                else if (rectMode || (bounds.width() < 30 * d && bounds.height() < 30 * d)) {
                    // Degenerate gesture (tap, tiny stroke, or too small a box):
                    // synthesize a 300×128dp rounded box around this touch point
                    // so the user always gets *something* they can act on.
                    val pad = 150 * d; val pady = 64 * d
                    // Centred on the lift-off point, not the touch-down point. Example: at d = 3
                    // the box is 900×384 px.
                    val cx = e.x; val cy = e.y
                    val synth = RectF(cx - pad, cy - pady, cx + pad, cy + pady)
                    m.addRoundRect(synth, 32 * d, 32 * d, Path.Direction.CW)
                } else { m.set(live); m.close() }
                // pad the bounds by 6dp and keep them on screen.
                m.computeBounds(selBounds, true); selBounds.inset(-6 * d, -6 * d)
                // The synthesized box can reach past the view near an edge. Clamping keeps the
                // reported bounds on screen.
                selBounds.intersect(0f, 0f, width.toFloat(), height.toFloat())
                sel = m; live.reset()
                rectMode = false
                // forceClosed, so the length includes the closing segment traced at the end.
                pm.setPath(m, true); selLen = pm.length
                // outline draws itself in drawing order.
                drawIn = 0f; selT = 0f
                ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 480; interpolator = DecelerateInterpolator(1.8f)
                    addUpdateListener { drawIn = it.animatedValue as Float; invalidate() }
                }.start()
                // fades in alongside the draw-on.
                ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 300
                    addUpdateListener { selT = it.animatedValue as Float; invalidate() }
                }.start()
                performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                // hand copies of the selection to the listener.
                onSelected(RectF(selBounds), Path(m))
            }
            MotionEvent.ACTION_CANCEL -> {
                // system took the gesture — drop all pending state.
                removeCallbacks(holdForBox); drawing = false; rectMode = false
                live.reset(); invalidate()
            }
        }
        // Always consumed, so MOVE and UP keep arriving after DOWN.
        return true
    }
}
