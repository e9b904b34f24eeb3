/*
 * A small stroke glyph is drawn as a pill-shaped view, and the whole view doubles as a touch
 * handle that tells apart taps, drags and long presses. A fixed set of control points is turned
 * into a smooth curve once. Whenever the size, orientation or side changes, that curve is fitted
 * again to the current bounds. A looping animator sets a phase value that drives the breathing
 * alpha and the growing "thinking" stroke. Touch handling shares the downX, downY, dragging and
 * longFired state with the delayed long-press runnable to route each gesture to the tap, drag or
 * menu callbacks.
 */
package app.dorranor

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * The whole pill is the drag handle: tap-vs-drag is decided by travel past the touch slop,
 * and a press held without moving opens the menu.
 */
class PillView(ctx: Context) : View(ctx) {

    /**
     * Orientation changes the measured size as well as the fitted curve, so both a relayout and a
     * rebuild are requested.
     */
    var vertical = false                 // lays the stroke out upright
        set(v) {
            if (field != v) {
                field = v; dirty = true
                requestLayout(); invalidate()
            }
        }

    var onTap: () -> Unit = {}
    var onDrag: (rawX: Float, rawY: Float, drop: Boolean) -> Unit = { _, _, _ -> }
    var draggable: Boolean = true

    /** Which edge the vertical stroke sits against. */
    var rightSide: Boolean = true
        set(v) {
            // The side only moves the curve inside the existing bounds, so a rebuild on the next
            // draw is enough and no relayout is needed.
            if (field != v) { field = v; dirty = true; invalidate() }
        }

    /** idle · active (breathing) · paused (dashed) · error (dashed) · thinking (growing stroke) */
    var state: String = "idle"
        set(v) { field = v; invalidate() }

    /**
     * Runs from 0 to 1 once per animator cycle and is read only in onDraw.
     */
    private var phase = 0f

    // Control points of the stroke as x/y pairs.
    private val pts = floatArrayOf(
        5f, 395f, 60f, 399f, 120f, 397f, 180f, 388f, 235f, 368f, 285f, 339f,
        325f, 322f, 352f, 322f, 370f, 338f, 368f, 365f, 345f, 392f, 318f, 413f,
        322f, 426f, 345f, 429f, 375f, 413f, 410f, 385f, 445f, 357f, 475f, 342f,
        500f, 338f, 520f, 348f, 522f, 372f, 507f, 396f, 487f, 402f, 480f, 392f,
        492f, 375f, 520f, 359f, 560f, 357f, 610f, 350f, 655f, 325f, 695f, 308f,
        730f, 315f
    )
    /**
     * Indices are clamped so that the i - 1 and i + 2 neighbours used at the ends fall back to the
     * endpoints, for example px(-1) returns px(0).
     */
    private fun px(i: Int) = pts[i.coerceIn(0, pts.size / 2 - 1) * 2]
    private fun py(i: Int) = pts[i.coerceIn(0, pts.size / 2 - 1) * 2 + 1]
    /**
     * These sizes and minimums set the glyph centre used by build(): x = kMinX + kW / 2 and y =
     * kMinY + kH / 2.
     */
    private val kW = 725f
    private val kH = 125f
    private val kMinX = 5f
    private val kMinY = 308f

    private val density = ctx.resources.displayMetrics.density
    private val raw = Path()      // source-space curve
    private val shape = Path()    // transformed + fitted to current size
    private val segment = Path()  // growing sub-path for the thinking pass
    private var pm = PathMeasure()
    private var len = 1f
    private var dirty = true
    private val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val spark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        color = Color.parseColor("#FFE3E3")
    }

    init {
        // Smooth curve through the control points (Catmull-Rom style tangents).
        val n = pts.size / 2
        raw.moveTo(px(0), py(0))
        // Each control handle sits a sixth of the neighbour-to-neighbour span away from its point,
        // which is the Catmull-Rom tangent (half the span) divided by three.
        for (i in 0 until n - 1) {
            raw.cubicTo(
                px(i) + (px(i + 1) - px(i - 1)) / 6f,
                py(i) + (py(i + 1) - py(i - 1)) / 6f,
                px(i + 1) - (px(i + 2) - px(i)) / 6f,
                py(i + 1) - (py(i + 2) - py(i)) / 6f,
                px(i + 1), py(i + 1)
            )
        }
    }

    /**
     * Each 1600 ms cycle sweeps phase from 0 to 1 and redraws, and it repeats until the view is
     * detached.
     */
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1600L; repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }
    private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var longFired = false
    /**
     * If the finger has already crossed the slop by the time this runs, dragging is true and the
     * runnable does nothing.
     */
    private val longPress = Runnable {
        // Long-press fired without moving: haptic + open the menu.
        if (!dragging) {
            longFired = true
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onMenu()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!anim.isStarted) anim.start()
    }

    override fun onDetachedFromWindow() {
        anim.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * The measure specs are ignored and the size comes from dp alone; for example, vertical at
     * density 2 gives 52 by 168 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w: Int; val h: Int
        if (vertical) { w = (26 * density).toInt(); h = 84 }
        else { w = (112 * density).toInt(); h = 30 }
        setMeasuredDimension(w, (h * density).toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { dirty = true }

    private fun build() {
        val w = width.toFloat(); val h = height.toFloat(); val pad = 4f * density
        val m = Matrix()
        // Moving the glyph centre to the origin first means the later rotate and scale act about
        // that centre.
        m.postTranslate(-kMinX - kW / 2f, -kMinY - kH / 2f)  // center glyph at origin
        if (!vertical) {
            // The scale is the smaller of the two fit ratios inside a 4 dp pad; at density 2, 224
            // by 60 px gives min(208/725, 44/125) ≈ 0.287.
            val s = minOf((w - 2 * pad) / kW, (h - 2 * pad) / kH)
            m.postScale(s, s); m.postTranslate(w / 2f, h / 2f)
        } else {
            // After a 90 degree turn the glyph's height runs along x, so kH and kW swap roles in
            // the fit, and the centre is placed 3 dp plus half the scaled height in from the
            // chosen edge.
            m.postRotate(90f)
            val s = minOf((w - 2 * pad) / kH, (h - 2 * pad) / kW)
            m.postScale(s, s); m.postTranslate(if (rightSide) w - (kH * s) / 2f - 3f * density else 3f * density + (kH * s) / 2f, h / 2f)
        }
        raw.transform(m, shape)
        // The measure is rebuilt here so that the thinking segment always uses the fitted path
        // length.
        pm = PathMeasure(shape, false); len = pm.length
        dirty = false
    }

    private fun red(alpha: Int): Int = Color.argb(alpha, 0xE0, 0x28, 0x2E)

    override fun onDraw(c: Canvas) {
        if (dirty) build()
        val w = (if (vertical) 1.7f else 1.9f) * density
        val bp = phase * 2f * PI.toFloat()
        // bv swings between 0 and 1 once per cycle, so in the active state the alpha breathes from
        // 170 to 230.
        val bv = 0.5f + 0.5f * sin(bp)
        base.pathEffect = null; base.strokeWidth = w

        when (state) {
            "active" -> { base.color = red((170 + 60 * bv).toInt()) }
            "idle" -> { base.color = red(80) }
            "thinking" -> { base.color = red(70) }
            "paused" -> { base.color = Color.parseColor("#9A978F")
                base.pathEffect = DashPathEffect(floatArrayOf(5f*density, 5f*density), 0f) }
            "error" -> { base.color = Color.parseColor("#F08A8A")
                base.pathEffect = DashPathEffect(floatArrayOf(4f*density, 4f*density), 0f) }
            else -> { base.color = red(255) }
        }
        c.drawPath(shape, base)

        when (state) {
            "thinking" -> { base.color = red(255)
                segment.reset()
                // The fraction grows from 0.04 to 1 over a cycle; at phase 0.5 it covers 52% of
                // the length.
                val seg = (0.04f + 0.96f * phase) // stroke grows in
                pm.getSegment(0f, (seg * len).coerceAtMost(len), segment, true)
                c.drawPath(segment, base) }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Each press clears the previous gesture's flags and starts the long-press
                // countdown.
                downX = e.rawX; downY = e.rawY; dragging = false; longFired = false
                postDelayed(longPress, holdMs)
            }
            MotionEvent.ACTION_MOVE -> {
                // Once the menu is open, every move is sent as raw Y to the menu and never becomes
                // a drag.
                if (longFired) { onMenuMove(e.rawY); return true }
                // Travel past the slop on either axis starts a drag and cancels the pending long
                // press; when draggable is false, a release counts as a tap unless the long press
                // fired.
                if (draggable && !dragging &&
                    (abs(e.rawX - downX) > slop || abs(e.rawY - downY) > slop)) {
                    dragging = true; removeCallbacks(longPress)
                }
                if (dragging) onDrag(e.rawX, e.rawY, false)
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPress)
                if (longFired) { onMenuUp(e.rawY); return true }
                if (dragging) onDrag(e.rawX, e.rawY, true) else { performClick(); onTap() }
            }
            // A cancelled gesture still closes the menu or ends the drag.
            MotionEvent.ACTION_CANCEL -> { removeCallbacks(longPress); if (longFired) onMenuUp(e.rawY) else if (dragging) onDrag(e.rawX, e.rawY, true) }
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    var onMenuMove: ((Float) -> Unit) = {}
    var onMenuUp: ((Float) -> Unit) = {}
    /**
     * Read at ACTION_DOWN, so a change takes effect from the next press.
     */
    var holdMs: Long = 900
    var onMenu: () -> Unit = {}
}
