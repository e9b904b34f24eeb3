package app.dorranor

import android.content.Context
import org.json.JSONObject

/**
 * On-device next-word memory.
 *
 * After each committed word we record prevWord -> nextWord. For the word just
 * typed, the keyboard then shows the next words that most often followed it
 * in past usage, topped up with built-in defaults.
 *
 * Persisted to SharedPreferences as JSON.
 */
object WordMemory {
    // prev -> (next -> count)
    private val pairs = HashMap<String, HashMap<String, Int>>()
    private var ctxRef: Context? = null
    private var changes = 0

    fun load(c: Context) {
        // Keeps the application context so save() does not hold an Activity. Until load runs,
        // save() writes nothing.
        ctxRef = c.applicationContext
        try {
            val prefs = c.getSharedPreferences("dorranor_kb", Context.MODE_PRIVATE)
            val j = JSONObject(prefs.getString("pairs", "{}") ?: "{}")
            val keys = j.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val inner = j.getJSONObject(k)
                val m = HashMap<String, Int>()
                val ik = inner.keys()
                while (ik.hasNext()) { val n = ik.next(); m[n] = inner.getInt(n) }
                pairs[k] = m
            }
        } catch (_: Exception) {}
    }

    /** Record that `next` followed `prev`. Saves periodically. */
    fun record(prev: String, next: String) {
        // Lowercases both words so "Good" and "good" share counts, matching the lookup in predict.
        val p = prev.lowercase(); val n = next.lowercase()
        if (p.isEmpty() || n.isEmpty()) return
        // Skips tokens without letters, such as "123" or "!!".
        if (!n.any { it.isLetter() }) return
        val m = pairs.getOrPut(p) { HashMap() }
        m[n] = (m[n] ?: 0) + 1
        // Caps memory at 1500 previous words by dropping whichever key the HashMap iterates first,
        // which need not be the oldest.
        if (pairs.size > 1500) { val k = pairs.keys.first(); pairs.remove(k) }
        // Saves on every 8th recorded pair, so up to 7 pairs can be lost if the process dies
        // before a save.
        changes++
        if (changes % 8 == 0) save()
    }

    private val starters = listOf("I", "Hey", "Thanks")

    // Fallback co-occurrence seeds so suggestions feel sensible before the user
    // has built up much personal history.
    private val defaults: Map<String, List<String>> = mapOf(
        "good" to listOf("morning", "night", "luck"),
        "how" to listOf("are", "is", "was"),
        "i" to listOf("am", "will", "think"),
        "i'm" to listOf("going", "not", "so"),
        "are" to listOf("you", "we", "they"),
        "thank" to listOf("you", "u", "god"),
        "see" to listOf("you", "ya", "it"),
        "what" to listOf("are", "is", "about"),
        "have" to listOf("a", "you", "to"),
        "on" to listOf("my", "the", "it"),
        "in" to listOf("the", "a", "my"),
        "let" to listOf("me", "us", "it"),
        "let's" to listOf("go", "meet", "do"),
        "talk" to listOf("to", "later", "soon"),
        "miss" to listOf("you", "u", "it"),
        "love" to listOf("you", "it", "this"),
        "you" to listOf("are", "too", "know"),
        "do" to listOf("you", "it", "not"),
        "can" to listOf("you", "we", "i"),
        "will" to listOf("be", "do", "let"),
        "at" to listOf("home", "the", "work"),
        "kya" to listOf("hua", "kar", "haal"),
        "kaise" to listOf("ho", "hai", "hain"),
        "kal" to listOf("milte", "baat", "se"),
        "no" to listOf("problem", "worries", "way"),
    )

    /** Top related next words for the word just typed; starter words at start of text. */
    fun predict(prev: String): List<String> {
        if (prev.isEmpty()) return starters
        val mem = pairs[prev.lowercase()]?.entries?.sortedByDescending { it.value }
            ?.map { it.key } ?: emptyList()
        val def = defaults[prev.lowercase()] ?: emptyList()
        // Learned words come first by count, then defaults, with duplicates dropped. For "love"
        // with memory [you, it], this gives [you, it, this].
        return (mem + def).distinct().take(3)
    }

    /**
     * Only empties memory. Stored pairs stay until the next save overwrites them.
     */
    fun clear() { pairs.clear() }

    fun save() {
        try {
            val j = JSONObject()
            for ((k, m) in pairs) {
                val inner = JSONObject()
                for ((n, c) in m) inner.put(n, c)
                j.put(k, inner)
            }
            ctxRef?.getSharedPreferences("dorranor_kb", Context.MODE_PRIVATE)
                ?.edit()?.putString("pairs", j.toString())?.apply()
        } catch (_: Exception) {}
    }
}
