/*
 * Keeps the app's settings in one private SharedPreferences file, where each getter reads a key
 * with a default and each setter writes it with apply(). Several getters clean up the stored value
 * instead of returning it raw: server() swaps in LIVE_SERVER, rawMode() and lang() turn unknown
 * values into defaults, and mode() also reads the "limited" key. A limit can therefore downgrade
 * the mode without the stored mode ever being rewritten.
 */
package app.dorranor

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    /**
     * Every accessor reopens the same file by name, so a value written with apply() is seen by
     * later reads in the same process.
     */
    private fun sp(c: Context) = c.getSharedPreferences("dorranor", Context.MODE_PRIVATE)

    /**
     * Used whenever "packages" was never saved; packages() splits it with the same separators as
     * user-entered text.
     */
    const val DEFAULT_PACKAGES =
        "com.whatsapp,com.whatsapp.w4b,com.instagram.android,com.facebook.orca," +
        "org.telegram.messenger,com.snapchat.android,com.discord," +
        "com.google.android.apps.messaging,com.samsung.android.messaging,org.thoughtcrime.securesms," +
        "com.twitter.android,com.linkedin.android,com.slack,com.microsoft.teams,com.google.android.gm," +
        "com.tinder,com.bumble.app,co.hinge.app,com.okcupid.okcupid,com.badoo.mobile," +
        "com.ftw_and_co.happn,co.feeld,com.grindrapp.android,com.hily.app"

    const val LIVE_SERVER = "https://api.replies.example"
    fun server(c: Context) = sp(c).getString("server", null)?.trim().orEmpty().let {
        // Empty, local, old raw-IP and private-network hosts fall back to the live server.
        if (it.isEmpty() ||
            it.contains("localhost") ||
            it.contains("127.0.0.1") ||
            it.contains("203.0.113.28") ||
            it.startsWith("http://192.168.") ||
            it.startsWith("http://10.") ||
            it.startsWith("http://172.")) LIVE_SERVER else it
    }
    /**
     * The trimmed value is stored as given; filtering happens only on read in server().
     */
    fun setServer(c: Context, v: String) = sp(c).edit().putString("server", v.trim()).apply()

    fun flag(c: Context, k: String) = sp(c).getBoolean(k, false)
    fun setFlag(c: Context, k: String, v: Boolean = true) = sp(c).edit().putBoolean(k, v).apply()

    /**
     * Returns "" when no token has been saved.
     */
    fun token(c: Context) = sp(c).getString("token", "")!!
    fun setToken(c: Context, v: String) = sp(c).edit().putString("token", v).apply()

    /**
     * Splits on commas, newlines and spaces, trims, drops blanks and removes duplicates, so "a,
     * b\nb" gives {a, b}.
     */
    fun packages(c: Context) = sp(c).getString("packages", DEFAULT_PACKAGES)!!
        .split(",", "\n", " ").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    /**
     * The stored text before splitting, or the default list.
     */
    fun packagesRaw(c: Context) = sp(c).getString("packages", DEFAULT_PACKAGES)!!
    fun setPackages(c: Context, v: String) = sp(c).edit().putString("packages", v).apply()

    /**
     * Default 0 stands for no pause.
     */
    fun pausedUntil(c: Context) = sp(c).getLong("pausedUntil", 0L)
    fun setPausedUntil(c: Context, v: Long) = sp(c).edit().putLong("pausedUntil", v).apply()

    // Picked interests, comma-separated; none when never set.
    fun interests(c: Context) = sp(c).getString("interests", "")!!.split(",").filter { it.isNotEmpty() }
    /**
     * Joined with commas to match the split in interests(); an empty list is stored as "" and
     * reads back as no interests.
     */
    fun setInterests(c: Context, v: List<String>) = sp(c).edit().putString("interests", v.joinToString(",")).apply()

    fun chatOnly(c: Context) = sp(c).getBoolean("chatOnly", false)
    fun setChatOnly(c: Context, v: Boolean) = sp(c).edit().putBoolean("chatOnly", v).apply()

    fun access(c: Context) = sp(c).getString("access", "") ?: ""
    fun setAccess(c: Context, v: String) = sp(c).edit().putString("access", v).apply()

    // Reply mode; "flirty" falls back to "normal" while limited.
    fun mode(c: Context): String {
        val m = rawMode(c)
        return if (m == "flirty" && isLimited(c)) "normal" else m
    }
    /**
     * Any value other than the three listed, including a missing key, reads as "flirty".
     */
    private fun rawMode(c: Context): String = when (val m = sp(c).getString("mode", "flirty")) {
        "professional", "off", "normal" -> m
        else -> "flirty"
    }
    // Tone sent with requests: "professional", "flirty" or "normal".
    fun tone(c: Context): String = when (mode(c)) {
        "professional" -> "professional"
        "flirty" -> "flirty"
        else -> "normal"
    }
    /**
     * Stored unchecked; mode() and rawMode() check the value on read.
     */
    fun setMode(c: Context, v: String) = sp(c).edit().putString("mode", v).apply()

    // Where the keyboard panel sits on screen. panelY -1 = unset; panelH 0 = unset.
    fun panelY(c: Context) = sp(c).getInt("panelY", -1)
    fun panelH(c: Context) = sp(c).getInt("panelH", 0)
    fun setPanelY(c: Context, v: Int) = sp(c).edit().putInt("panelY", v).apply()
    fun setPanelH(c: Context, v: Int) = sp(c).edit().putInt("panelH", v).apply()
    // Panel width in px. 0 = unset.
    fun panelW(c: Context) = sp(c).getInt("panelW", 0)
    fun setPanelW(c: Context, v: Int) = sp(c).edit().putInt("panelW", v).apply()

    // Output language: "auto", "english" or "hinglish"; anything else reads as "auto".
    fun lang(c: Context): String = when (sp(c).getString("lang", "auto")) {
        "english", "hinglish" -> sp(c).getString("lang", "auto")!!
        else -> "auto"
    }
    fun setLang(c: Context, v: String) = sp(c).edit().putString("lang", v).apply()

    // Empty string = not limited.
    fun limited(c: Context) = sp(c).getString("limited", "") ?: ""
    fun setLimited(c: Context, v: String) = sp(c).edit().putString("limited", v).apply()
    /**
     * Any non-empty limit string counts as limited and makes mode() turn "flirty" into "normal".
     */
    fun isLimited(c: Context) = limited(c).isNotEmpty()

    // Pill position: vertical offset (-1 = unset) and which screen edge it sits on.
    fun pillY(c: Context) = sp(c).getInt("pillY", -1)
    /**
     * Default true places the pill on the right edge.
     */
    fun pillRight(c: Context) = sp(c).getBoolean("pillRight", true)
    fun setPill(c: Context, y: Int, right: Boolean) = sp(c).edit()
        .putInt("pillY", y).putBoolean("pillRight", right).apply()
}
