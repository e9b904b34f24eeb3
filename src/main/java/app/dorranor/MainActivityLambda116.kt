package app.dorranor

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A zero-argument callback that keeps its captures and passes them to runLambda116 on every call.
 */
class MainActivityLambda116(private val question: MainActivity.Q, label: String, private val activity: MainActivity, answers: ArrayList<Any?>, total: TextView, fill: FrameLayout, track: View) : () -> Any? {
    private val label = label
    override fun invoke() = runLambda116(question, label, activity, list, title, layout, view)
    private val list = answers
    private val title = total
    private val layout = fill
    private val view = track
}
