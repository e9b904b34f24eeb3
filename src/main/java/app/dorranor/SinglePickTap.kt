package app.dorranor

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * The Ref is passed through unread, so singlePick sees whatever it holds at call time.
 */
class SinglePickTap(private val activity: MainActivity, private val question: MainActivity.Q, private val label: String, private val answers: ArrayList<Any?>, private val page: MainActivity.QPage, private val status: Ref.ObjectRef<View>, private val option: TextView) : () -> Any? {
    override fun invoke() = singlePick(activity, question, label, answers, page, status, option)
}
