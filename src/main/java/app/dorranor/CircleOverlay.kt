/*
 * Builds circle mode's window: a full-size CircleCanvas over the screenshot, with a round lime
 * close button in the top-right corner that calls svc.closeCircle(). When the canvas reports a
 * selection, its bounds are cropped from the screenshot and stored on read.image as Base64 PNG.
 * The canvas stays locked and blurred until svc.ask calls back; the callback unlocks it, clears
 * the blur and shows the returned view as a bottom panel. Starting a new gesture removes that
 * panel.
 */
package app.dorranor

import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream

// palette shared by the overlay views
internal val LIME = 0xFFC8FF2E.toInt()
/**
 * These and LIME are opaque, which mix() assumes, since it drops alpha.
 */
internal val LIME_LIGHT = 0xFFDCFF7A.toInt()
internal val LIME_WASH = 0xFFF1FFD0.toInt()
internal val LIME_PALE = 0xFFE6FF9E.toInt()
internal val NEAR_BLACK = 0xFF121212.toInt()
internal val SLATE = 0xFF2F3545.toInt()
internal val SLATE_MUTE = 0xFF7A8091.toInt()

/** Circle mode's window: the screenshot under a CircleCanvas; a circled part goes out for replies. */
internal class CircleOverlay(private val svc: ReaderService, shot: Bitmap, read: Read) : FrameLayout(svc) {
    val canvas = CircleCanvas(svc, shot)
    private var panel: View? = null

    init {
        addView(canvas, LayoutParams(-1, -1))
        val d = resources.displayMetrics.density
        addView(TextView(svc).apply {
            text = "\u2715"; textSize = 20f; setTextColor(NEAR_BLACK); gravity = Gravity.CENTER
            background = GradientDrawable().apply { setColor(LIME); cornerRadius = 22 * d }
            setOnClickListener { svc.closeCircle() }
        }, LayoutParams((44 * d).toInt(), (44 * d).toInt(), Gravity.TOP or Gravity.RIGHT).apply { setMargins(0, (40 * d).toInt(), (16 * d).toInt(), 0) })
        canvas.onStart = { setPanel(null) }
        // For example, a 1080-pixel-wide shot in a 540-wide view gives sx = 2, so a left edge of
        // 100.4 becomes pixel 200. The crop origin is clamped inside the bitmap, and the size is
        // clamped to at least 1 and to at most the remaining width or height.
        canvas.onSelected = { b, _ ->
            // The view's bounds scaled to the shot's pixels.
            val sx = shot.width / width.toFloat(); val sy = shot.height / height.toFloat()
            val l = (b.left * sx).toInt().coerceIn(0, shot.width - 1); val t = (b.top * sy).toInt().coerceIn(0, shot.height - 1)
            val part = Bitmap.createBitmap(shot, l, t,
                (b.width() * sx).toInt().coerceIn(1, shot.width - l), (b.height() * sy).toInt().coerceIn(1, shot.height - t))
            val png = ByteArrayOutputStream().also { part.compress(Bitmap.CompressFormat.PNG, 100, it) }
            read.image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
            canvas.locked = true; canvas.setFocus(1f)
            svc.ask(read, "circle") { v -> canvas.locked = false; canvas.setFocus(0f); setPanel(v) }
        }
        canvas.playIntro()
    }

    // Any previous panel is removed first, so at most one panel is attached. Passing null only
    // clears it.
    fun setPanel(v: View?) {
        panel?.let { removeView(it) }
        panel = v
        if (v != null) addView(v, LayoutParams(-1, -2, Gravity.BOTTOM))
    }
}
