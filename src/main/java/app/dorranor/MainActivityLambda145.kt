package app.dorranor

import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The Ref is passed through unread, so runLambda145 sees whatever it holds at call time.
 */
class MainActivityLambda145(private val activity: MainActivity, private val question: MainActivity.Q, private val label: String, private val list: ArrayList<Any?>, private val page: MainActivity.QPage, status: Ref.ObjectRef<*>, private val textView: TextView) : () -> Any? {
    private val ref = status
    override fun invoke() = runLambda145(activity, question, label, list, page, ref, textView)
}
