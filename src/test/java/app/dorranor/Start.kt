package app.dorranor

import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts each program as its Android host would and writes PNGs of what it shows into
 * target/. Run one with `mvn -q test -Dtest=Start#main` (or #keyboard, #reader); add
 * -Dserver=http://<host name>:<port> to point the app at the stubs/ server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Start {
    @Before fun server() { System.getProperty("server")?.let { Prefs.setServer(RuntimeEnvironment.getApplication(), it) } }

    @Test fun main() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.idle(200)
        Host.png("main-first.png", c.get().window.decorView)
        // Answer the three first-run pages: the first option of each, then Next or Done.
        repeat(3) {
            val root = c.get().window.decorView
            val views = ArrayList<android.view.View>()
            root.findViewsWithText(views, "Next", 1); root.findViewsWithText(views, "Done", 1)
            val opts = ArrayList<android.view.View>()
            root.findViewsWithText(opts, if (it == 2) "Music" else if (it == 1) "English" else "Flirty", 1)
            opts[0].performClick(); views[0].performClick()
        }
        Host.idleUntil(3000)
        Host.png("main-home.png", c.get().window.decorView)
    }

    @Test fun keyboard() {
        val b = Host.bindKeyboard { it.isSingleLine = true; it.imeOptions = EditorInfo.IME_ACTION_SEND }
        val keys = ((b.view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).let { (it as ViewGroup).getChildAt(0) }
        // Type "hi" on the top and middle rows, then hold "e" to see the preview.
        Host.tap(keys, keys.width * 0.6f, keys.height * 0.375f)
        Host.tap(keys, keys.width * 0.75f, keys.height * 0.125f)
        Host.touch(keys, MotionEvent.ACTION_DOWN, keys.width * 0.25f, keys.height * 0.125f)
        Host.png("keyboard.png", b.activity.window.decorView)
        Host.touch(keys, MotionEvent.ACTION_UP, keys.width * 0.25f, keys.height * 0.125f)
        Host.tap(keys, keys.width * 0.22f, keys.height * 0.875f)   // the emoji key
        Host.idle(100)
        Host.png("keyboard-emoji.png", b.activity.window.decorView)
        println("editor: " + b.edit.text)
    }

    @Test fun reader() {
        val chat = Host.chat("hey! are we still on for tonight?" to false, "yes, 8 at the usual place" to true, "perfect, what should I wear?" to false)
        val s = Host.connect()
        Host.front(s, "com.whatsapp", chat.activity)
        Host.png("reader.png", chat.activity.window.decorView, Host.windows(s))
        val pill = Host.windows(s)[0]
        Host.tap(pill)
        Host.idleUntil { Host.windows(s).size > 1 }
        Host.png("reader-replies.png", chat.activity.window.decorView, Host.windows(s))
        // Report these replies: two taps on the panel's report line.
        val report = (Host.windows(s)[1] as ViewGroup).let { it.getChildAt(it.childCount - 1) as android.widget.TextView }
        report.performClick(); report.performClick()
        Host.idleUntil { report.text.startsWith("Reported") || report.text.startsWith("Couldn't") }
        println("report: " + report.text)
    }
}
