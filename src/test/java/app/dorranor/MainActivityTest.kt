/*
 * Runs MainActivity under Robolectric through its first-run questions, the home chart and two
 * settings pages, checking the results in Prefs. prefsRules then checks how Prefs cleans stored
 * values and when it falls back. Each start() builds a fresh activity, and the onboarded flag
 * decides whether it opens on the questions or on the home. Server calls go to a local Peer, whose
 * address is stored with Prefs.setServer before the activity starts.
 */
package app.dorranor

import android.app.Application
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Clicks the first TextView in the window whose text equals the label exactly.
     */
    private fun MainActivity.tap(text: String) = Host.all(window.decorView).first { it is TextView && it.text == text }.performClick()
    private fun MainActivity.views() = Host.all(window.decorView)

    @Test fun answeringTheFirstRunStoresTheAnswersAndLandsOnTheHome() {
        val a = start()
        val next = a.views().first { it is TextView && it.text == "Next" }
        // Next stays disabled until a choice is made on the page.
        assertFalse(next.isEnabled)
        a.tap("Professional"); assertTrue(next.isEnabled); a.tap("Next")
        a.tap("Hinglish"); a.tap("Next")
        a.tap("Music"); a.tap("Food"); a.tap("Done")
        // Choices are stored as lower-case keys, while interests keep their labels in the order
        // they were tapped.
        assertEquals("professional", Prefs.mode(app)); assertEquals("hinglish", Prefs.lang(app))
        assertEquals(listOf("Music", "Food"), Prefs.interests(app))
        // The home shows four navigation icons, and finishing sets the onboarded flag.
        assertEquals(4, a.views().count { it is NavIcon })
        assertTrue(Prefs.flag(app, "onboarded"))
    }

    @Test fun theHomeFillsTheChartFromUsageAndShowsTheErrorOfAFailedCall() {
        Prefs.setFlag(app, "onboarded")
        Peer(mapOf("/api/usage" to (200 to """{"days":[1,2,3,4,5,6,7]}"""))).use { peer ->
            Prefs.setServer(app, peer.url)
            val bars = start().views().filterIsInstance<Bars>().single()
            // The usage call answers asynchronously, so the test waits until the last bar holds
            // the seventh day.
            Host.idleUntil { bars.values[6] == 7 }
            assertArrayEquals(intArrayOf(1, 2, 3, 4, 5, 6, 7), bars.values)
        }
        Peer(mapOf("/api/usage" to (503 to """{"error":"Server is resting"}"""))).use { peer ->
            Prefs.setServer(app, peer.url)
            val a = start()
            // The error text from the failed call's body is shown, and the chart stays at zero.
            Host.idleUntil { a.views().any { it is TextView && it.text == "Server is resting" } }
            assertTrue(a.views().any { it is TextView && it.text == "Server is resting" && it.visibility == View.VISIBLE })
            assertEquals(0, a.views().filterIsInstance<Bars>().single().values.sum())
        }
    }

    @Test fun aSettingsChangeReachesPrefs() {
        Prefs.setFlag(app, "onboarded")
        val a = start()
        // Icon 1 opens the page with the mode choices, and icon 2 opens the page whose single
        // checkbox sets chatOnly.
        a.views().filterIsInstance<NavIcon>()[1].performClick()
        a.tap("Off")
        assertEquals("off", Prefs.mode(app))
        a.views().filterIsInstance<NavIcon>()[2].performClick()
        a.views().filterIsInstance<CheckBox>().single().performClick()
        assertTrue(Prefs.chatOnly(app))
    }

    @Test fun prefsRules() {
        // The server: blank, local and private addresses fall back to the live server.
        for (v in listOf("", "  ", "http://localhost:8787", "http://127.0.0.1", "http://10.0.0.2", "http://192.168.1.9", "http://172.16.0.1"))
            // Each bad value is passed as the assertion message, so a failure names it.
            assertEquals(v, Prefs.LIVE_SERVER, Prefs.setServer(app, v).let { Prefs.server(app) })
        // Other hosts are kept, trimmed of surrounding spaces.
        Prefs.setServer(app, "  http://vm:8787 "); assertEquals("http://vm:8787", Prefs.server(app))
        // Packages: commas, newlines and spaces split; blanks and repeats drop; the raw text stays as typed.
        assertTrue("com.whatsapp" in Prefs.packages(app))
        Prefs.setPackages(app, "com.a, com.b\ncom.a  "); assertEquals(setOf("com.a", "com.b"), Prefs.packages(app))
        assertEquals("com.a, com.b\ncom.a  ", Prefs.packagesRaw(app))
        // Mode and language: unknown values fall back; flirty reads as normal while limited.
        assertEquals("flirty", Prefs.mode(app)); Prefs.setMode(app, "weird"); assertEquals("flirty", Prefs.mode(app))
        // A stored limit date makes both mode and tone read as normal.
        Prefs.setLimited(app, "today"); assertEquals("normal", Prefs.mode(app)); assertEquals("normal", Prefs.tone(app))
        // With mode off, tone still reads as normal.
        Prefs.setMode(app, "off"); assertEquals("normal", Prefs.tone(app))
        Prefs.setLang(app, "klingon"); assertEquals("auto", Prefs.lang(app))
    }
}
