package app.dorranor

import android.animation.ObjectAnimator
import android.view.View

/**
 * Runs the animator only while the view is attached, restarting it on each reattach.
 */
class PulseDotAttachListener internal constructor(private val animator: ObjectAnimator) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        animator.start()
    }

    override fun onViewDetachedFromWindow(v: View) {
        animator.cancel()
    }
}
