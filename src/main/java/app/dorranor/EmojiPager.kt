package app.dorranor

import android.content.Context
import android.view.MotionEvent
import android.widget.HorizontalScrollView
import kotlin.math.ceil
import kotlin.math.floor

// Paged emoji strip: scrollable, but a drag (or fling) always comes to rest on
// a whole PAGE (one view width), so the tray never stops halfway between
// pages. Reports the current page. Flinging snaps to the next page in the
// fling direction instead of decelerating through half-revealed rows.
class EmojiPager(ctx: Context, private val onPage: (page: Int) -> Unit) :
    HorizontalScrollView(ctx) {
    /**
     * Rounds to the nearest page: width 1080, x 600 gives (600+540)/1080 = 1. Before layout, width
     * 0 reports page 0.
     */
    private fun pageAt(x: Int) = if (width == 0) 0 else (x + width / 2) / width
    private var flung = false
    override fun fling(velocityX: Int) {
        // Set so the UP snap below leaves this fling's target alone.
        flung = true
        val p = (scrollX.toFloat() / width.coerceAtLeast(1))
        smoothScrollTo((if (velocityX > 0) ceil(p) else floor(p)).toInt() * width, 0)
    }
    // Reset on every down, even one that a cell takes before the drag reaches onTouchEvent.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) flung = false
        return super.dispatchTouchEvent(ev)
    }
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // super calls fling() during ACTION_UP, so flung is already set when checked below.
        val r = super.onTouchEvent(ev)
        if ((ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) && !flung)
            post { smoothScrollTo(pageAt(scrollX) * width, 0) }
        return r
    }
    override fun onScrollChanged(l: Int, t: Int, ol: Int, ot: Int) {
        super.onScrollChanged(l, t, ol, ot)
        onPage(pageAt(l))
    }
    init {
        isHorizontalScrollBarEnabled = false; overScrollMode = OVER_SCROLL_NEVER
        isFillViewport = false // content keeps its natural width
    }
}
