package app.dorranor

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A zero-argument callback that keeps its captures and passes them to multiPick on every call.
 */
class MultiPickTap(private val question: MainActivity.Q, private val label: String, private val activity: MainActivity, private val answers: ArrayList<Any?>, private val total: TextView, private val fill: FrameLayout, private val track: View) : () -> Any? {
    override fun invoke() = multiPick(question, label, activity, answers, total, fill, track)
}
