/*
 * Turns a TextView into a two-tap report button. The first tap arms it. The second reads the text
 * from the lambda and posts it with the source label to /api/report. Progress and the result are
 * shown in the view's own text.
 */
package app.dorranor

import android.widget.TextView
import org.json.JSONObject

object Report {
    fun wire(v: TextView, source: String, text: () -> String) {
        // One armed flag lives in each wired view's closure.
        var armed = false
        v.text = "\u2691 Report"; v.contentDescription = "Report these replies"
        // First tap arms, second tap sends.
        v.setOnClickListener {
            if (!armed) { armed = true; v.text = "\u2691 Tap again to send us this reply"; return@setOnClickListener }
            // The text is read only at send time; if it is blank after trimming, the tap does
            // nothing and the button stays armed.
            val t = text().trim(); if (t.isEmpty()) return@setOnClickListener
            v.isEnabled = false; v.text = "Sending\u2026"
            Api.call(v.context, "POST", "/api/report",
                JSONObject().put("text", t).put("source", source)) { code, _ ->
                armed = false; v.isEnabled = code != 200
                v.text = if (code == 200) "Reported. Thank you, we'll look at it." else "Couldn't send. Tap to try again."
            }
        }
    }
}
