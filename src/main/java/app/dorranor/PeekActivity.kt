package app.dorranor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper

// A transparent, undimmed activity shown briefly in front; once it resumes, the pending action runs.
class PeekActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        current = this
        window.setBackgroundDrawable(ColorDrawable(0))
        window.setDimAmount(0f)
        overridePendingTransition(0, 0)
        // Closes itself after two minutes if done() never runs. The identity check skips this when
        // a newer instance has replaced this one.
        handler.postDelayed({ if (current === this && !isFinishing) finish() }, 120_000) // safety net
    }

    override fun onResume() {
        super.onResume()
        // Fires on every resume, but run() clears the action first, so it runs at most once per
        // peekThen.
        handler.postDelayed({ run() }, 220) // run the pending action shortly after showing
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        @Volatile private var current: PeekActivity? = null
        @Volatile private var then: (() -> Unit)? = null
        private val handler = Handler(Looper.getMainLooper())

        // Show the peek window, then run `open`.
        fun peekThen(ctx: Context, open: () -> Unit) {
            // A second call before the first action runs replaces that action.
            then = open
            val go = try {
                ctx.startActivity(Intent(ctx, PeekActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                            or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))
                true
            } catch (_: Exception) { false }
            // Both this 900 ms post and the resume post call run(). Whichever comes first consumes
            // the action.
            if (!go) run() // couldn't start the window - run right away
            else handler.postDelayed({ run() }, 900) // safety net if the window never resumes
        }

        // Runs the pending action at most once.
        private fun run() {
            val fn = then; then = null
            fn?.invoke()
        }

        // Finish the peek window, if any, without animation.
        fun done() {
            // Posted to the main looper, so finishing and clearing current happen on the UI
            // thread.
            handler.post {
                current?.let {
                    try { it.finish(); it.overridePendingTransition(0, 0) } catch (_: Exception) {}
                }
                current = null
            }
        }
    }
}
