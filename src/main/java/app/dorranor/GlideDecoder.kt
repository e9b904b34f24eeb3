/*
 * Keeps a word list loaded from asset files, plus learned and preferred words saved in shared
 * preferences. It uses that list to complete prefixes, fix single-slip misspellings and turn a
 * swipe path into up to four candidate words. load must run first: every public lookup returns
 * empty or null until it sets the ready flag. The learning methods grow the same rank map and
 * first-letter buckets that completion and decoding read, and write their sets back to the
 * "dorranor_kb" preferences.
 */
package app.dorranor

import android.content.Context
import android.graphics.PointF
import kotlin.math.ln

/**
 * On-device glide decoder + word completer + tiny personal dictionary.
 * All processing is local; nothing leaves the phone.
 */
object GlideDecoder {

    /**
     * Application context kept by load so that prefer and learn can save without being given a
     * context; while it is null, their writes are skipped.
     */
    private var ctxRef: Context? = null
    /**
     * Volatile so that a load finishing on one thread is seen by readers on another.
     */
    @Volatile private var ready = false
    /**
     * Unknown words typed once, waiting for a second typing in learnTyped; a HashSet has no order,
     * so trimming at 300 drops an arbitrary entry.
     */
    private val pendingLearn = HashSet<String>()
    /** Vocabulary; value = order of appearance in the word files (lower = more common). */
    private val rank = HashMap<String, Int>()
    /**
     * Words grouped by the first letter of their letters-only form, in insertion order, so file
     * order also serves as frequency order during completion and correction.
     */
    private val byFirst = HashMap<Char, ArrayList<String>>()
    /**
     * Learned words, oldest first; learn caps it at 3000 and complete reads it newest first.
     */
    private val user = LinkedHashSet<String>()
    /**
     * Words the user picked, most recent last; decode gives them the largest score bonus.
     */
    private val preferred = LinkedHashSet<String>()
    /** How many words came from the word files; learned words rank after them. */
    private var base = 0
    /**
     * The fine samples drive the alignment pass and the path-key check; the coarse samples drive
     * the point-by-point shape comparison.
     */
    private const val FINE_SAMPLES = 64
    private const val COARSE_SAMPLES = 36

    /**
     * Words skipped when complete fills slots from the dictionary buckets; learned words in user
     * are not checked against this set.
     */
    private val rude = setOf(
        "fuck","fucking","fucked","fucker","fuckin","motherfucker","shit","shitty","bullshit",
        "bitch","bitches","asshole","dick","pussy","cunt","bastard","slut","whore","cock","nigger","nigga",
        "","faggot","retard","retarded")

    /**
     * Exact misspelling-to-word lookups that correct tries before any dictionary search; a hit is
     * returned even when the replacement contains a space.
     */
    private val typos = mapOf(
        "" to "the", "" to "the", "" to "and", "" to "and", "taht" to "that",
        "thta" to "that", "waht" to "what", "whta" to "what",
        "" to "how", "jsut" to "just", "" to "",
        "" to "", "" to "you", "abotu" to "about",
        "" to "with", "whit" to "with", "becuase" to "because",
        "becasue" to "because", "beacuse" to "because", "recieve" to "receive",
        "wierd" to "weird", "definately" to "definitely",
        "definatly" to "definitely", "seperate" to "separate",
        "occured" to "occurred", "untill" to "until", "thier" to "their",
        "freind" to "friend", "freinds" to "friends", "beleive" to "believe",
        "tommorow" to "tomorrow", "tomorow" to "tomorrow", "goign" to "going",
        "realy" to "really", "finaly" to "finally", "happend" to "happened",
        "alot" to "", "noone" to "no one", "truely" to "truly",
        "basicly" to "basically", "goverment" to "government",
        "acheive" to "achieve", "agian" to "again", "aswell" to "as well",
        "beautifull" to "beautiful", "beatiful" to "beautiful",
        "calender" to "calendar", "embarassed" to "embarrassed",
        "excercise" to "exercise", "neccessary" to "necessary",
        "occassion" to "occasion", "probaly" to "probably",
        "sentance" to "sentence", "suprise" to "surprise", "becoz" to "because")

    fun load(c: Context) {
        // Once ready, later calls return at once, so a second context never replaces the first.
        if (ready) return; ctxRef = c.applicationContext
        try {
            // Files named words*.txt are read in sorted name order, so earlier files give lower
            // ranks; any exception stops reading but keeps the words already added.
            val files = c.assets.list("")?.filter { it.startsWith("words") && it.endsWith(".txt") }?.sorted() ?: emptyList()
            for (f in files) {
                c.assets.open(f).bufferedReader().use { r ->
                    for (w in r.readText().split(Regex("\\s+"))) {
                        // rank.size is the next free rank; duplicates and rejected tokens are
                        // dropped by add and use up no rank.
                        val lw = w.trim().lowercase(); add(lw, rank.size)
                    }
                }
            }
        } catch (_: Exception) {}
        // Every rank at or above base belongs to a learned word, which lets forget remove them.
        base = rank.size
        // load user learned words
        val p = c.getSharedPreferences("dorranor_kb", Context.MODE_PRIVATE)
        p.getString("userWords", "")?.split(' ')?.forEach {
            // The older key only restores words already in the vocabulary, while userWords2 also
            // adds unseen words to the dictionary.
            if (it.length > 1 && rank.containsKey(it)) user.add(it)
        }
        p.getString("userWords2", "")?.split(' ')?.forEach {
            if (it.length > 1) { user.add(it); add(it, rank.size) }
        }
        p.getString("prefWords", "")?.split(' ')?.forEach { if (it.length > 1) preferred.add(it) }
        WordMemory.load(c)
        ready = true
    }

    private fun add(w: String, r: Int) {
        // Rejects empty words, words over 24 characters and duplicates, so a word keeps the first
        // rank it gets.
        if (w.isEmpty() || w.length > 24 || rank.containsKey(w)) return
        val k = w.filter { it.isLetter() }
        if (k.isEmpty()) return
        // Accepted only if every letter is a to z; non-letters such as apostrophes are ignored
        // here but kept in the stored word.
        for (ch in k) if (ch !in 'a'..'z') return
        rank[w] = r; byFirst.getOrPut(k[0], { ArrayList() }).add(w)
    }

    // ---- typing completion ----
    fun complete(prefix: String, n: Int): List<String> {
        val p = prefix.lowercase()
        if (!ready || p.isEmpty() || p[0] !in 'a'..'z') return emptyList()
        val out = ArrayList<String>(n)
        // Learned words fill slots first, newest first, and are not checked against rude. Example:
        // prefix "th", n=3, user holds "thx": out gets "thx", then the two earliest longer "th"
        // words from the 't' bucket.
        for (w in user.reversed()) if (out.size < n && w.length > p.length && w.startsWith(p)) out.add(w)
        for (w in byFirst[p[0]] ?: emptyList()) {
            if (out.size >= n) break
            if (w.length > p.length && w.startsWith(p) && w !in out && w !in rude) out.add(w)
        }
        return out
    }

    fun prefer(word: String) {
        val w = word.lowercase().trim()
        if (w.length < 2) return
        learn(w); preferred.remove(w); preferred.add(w)
        // Removing and re-adding moves the word to the end of the LinkedHashSet, so trimming from
        // the iterator head drops the least recently preferred word.
        while (preferred.size > 500) preferred.remove(preferred.iterator().next())
        ctxRef?.getSharedPreferences("dorranor_kb", Context.MODE_PRIVATE)
            ?.edit()?.putString("prefWords", preferred.joinToString(" "))?.apply()
    }
    fun forget(c: Context) {
        user.clear(); preferred.clear(); pendingLearn.clear(); WordMemory.clear()
        // Drops learned ranks and prunes the buckets to words still in rank, leaving the file
        // vocabulary intact.
        rank.values.removeAll { it >= base }; byFirst.values.forEach { l -> l.removeAll { it !in rank } }
        c.getSharedPreferences("dorranor_kb", Context.MODE_PRIVATE).edit()
            .remove("userWords").remove("userWords2").remove("prefWords").remove("pairs").apply()
    }
    fun known(word: String): Boolean { val w=word.lowercase(); return rank.containsKey(w)||user.contains(w) }
    fun correct(word: String): String? {
        // Words under 3 characters, or with capitals or non-letters, are never corrected.
        if (!ready || word.length < 3 || word.any { it.isUpperCase() } || !word.all { it.isLetter() }) return null
        typos[word]?.let { return it }
        // Known words, words under 4 letters and words ending in a doubled letter are left
        // unchanged.
        if (known(word) || word.length<4 || word.last()==word[word.length-2]) return null
        val bucket = byFirst[word[0]] ?: return null
        var best: String?=null; var bs=Int.MAX_VALUE; var ties=0
        for (cand in bucket) {
            if (kotlin.math.abs(cand.length-word.length)>1 || !cand.all{it.isLetter()}) continue
            val r = rank[cand] ?: continue
            // Candidates ranked past 2500 are considered only if learned.
            if (r>2500 && !user.contains(cand)) continue
            if (!oneSlip(word, cand)) continue
            // Tracks the lowest rank and counts rivals within 40 ranks of it. Example: matches at
            // ranks 10, 30 and 45 give best rank 10 and ties=2.
            if (r<bs){ if(bs-r<40) ties++ else ties=0; bs=r; best=cand } else if (r-bs<40) ties++
        }
        // Two or more close rivals make the match ambiguous, so nothing is suggested.
        if (ties>1) return null
        return best
    }
    private fun oneSlip(a: String, b: String): Boolean {
        // Identical strings do not count as a slip.
        if (a==b) return false
        if (a.length==b.length){
            val d=a.indices.filter{a[it]!=b[it]}
            if (d.size==1) return true
            // Equal lengths: one substituted letter, or two adjacent letters swapped; "teh" and
            // "the" differ at positions 1 and 2 with crossed letters.
            if (d.size==2 && d[1]==d[0]+1 && a[d[0]]==b[d[1]] && a[d[1]]==b[d[0]]) return true
            return false
        }
        val long=if(a.length>b.length)a else b; val short=if(a.length>b.length)b else a
        var i=0;var j=0;var skipped=false
        // Lengths differ by one, which correct ensures: one letter of the longer word may be
        // skipped, and a trailing extra letter passes when the loop ends, as with "helo" and
        // "hello".
        while(i<long.length&&j<short.length){ if(long[i]==short[j]){i++;j++} else { if(skipped) return false; skipped=true; i++ } }
        return true
    }
    fun learnTyped(word: String) {
        val w = word.lowercase().trim(); if (w.length < 2) return
        // unknown words are only learned the second time they are typed
        if (!known(w) && w !in pendingLearn) {
            // The 300 cap evicts one arbitrary entry when exceeded.
            pendingLearn.add(w); if (pendingLearn.size>300) pendingLearn.remove(pendingLearn.iterator().next())
            return
        }
        pendingLearn.remove(w)
        learn(w)
    }

    fun learn(word: String) {
        val w = word.lowercase().trim(); if (w.length<2||w.length>20) return
        for (ch in w) if (!ch.isLetter() && ch!='\'') return
        if (user.contains(w)) return
        // The oldest learned word is evicted past 3000, but its rank stays in the dictionary.
        user.add(w); while (user.size>3000) user.remove(user.iterator().next())
        add(w, rank.size)  // so it shows as a suggestion
        ctxRef?.getSharedPreferences("dorranor_kb", Context.MODE_PRIVATE)
            ?.edit()?.putString("userWords2", user.joinToString(" "))?.apply()
    }

    // ---- glide decoding ----
    /** path = raw gesture points; centers = key centers per lowercase letter. */
    fun decode(path: List<PointF>, centers: Map<Char, PointF>, keyW: Float): List<String> {
        if (!ready || path.size < 2 || centers.isEmpty()) return emptyList()
        val fa = path.first(); val fb = path.last()
        // Start and end candidates are the keys within 1.3 key widths of the first and last touch
        // points.
        val nearStart = centers.filter { val p=it.value; Math.hypot((p.x-fa.x).toDouble(),(p.y-fa.y).toDouble()).toFloat() < keyW*1.3f }.keys
        val nearEnd = centers.filter { val p=it.value; Math.hypot((p.x-fb.x).toDouble(),(p.y-fb.y).toDouble()).toFloat() < keyW*1.3f }.keys
        if (nearStart.isEmpty() || nearEnd.isEmpty()) return emptyList()

        val gc = resample(path, COARSE_SAMPLES)
        val gf = resample(path, FINE_SAMPLES)
        val gLen = length(path)

        // Keys that the fine samples pass within 1.3 key widths; words using any other letter are
        // skipped below.
        val pathKeys = centers.filter { val f=it.value; gf.any{g-> Math.hypot((f.x-g.x).toDouble(),(f.y-g.y).toDouble()).toFloat()<keyW*1.3f} }.keys

        data class Cand(val word: String, val score: Float)
        val cands = ArrayList<Cand>()
        var dp = FloatArray(FINE_SAMPLES); var nx = FloatArray(FINE_SAMPLES)

        for (f in nearStart) {
            for (w in byFirst[f] ?: continue) {
                val word = w.filter { it.isLetter() }
                if (word.length < 2) continue
                if (word.last() !in nearEnd) continue
                if (!word.all { it in pathKeys }) continue

                val wp = ArrayList<PointF>(word.length)
                // Repeated letters map to the same center object, so "ll" adds one point; a letter
                // without a center stops the list early.
                for (ch in word) { val p = centers[ch] ?: break; if (wp.isEmpty() || wp.last()!==p) wp.add(p) }
                if (wp.size < 2 && word.length>2) continue
                // A two-letter word on one key gets a duplicate point so that resampling and
                // alignment still have two points.
                if (wp.size == 1) wp.add(wp[0])

                val ideal = length(wp)
                // Rejects words whose key-to-key length is far from the gesture's. With ideal 300
                // and keyW 100, the gesture must measure 50 to 800.
                if (gLen < ideal*0.5f - keyW || gLen > ideal*2f + keyW*2) continue

                val gi = resample(wp, COARSE_SAMPLES)
                var coarse = 0f
                for (i in 0 until COARSE_SAMPLES) coarse += Math.hypot((gi[i].x-gc[i].x).toDouble(),(gi[i].y-gc[i].y).toDouble()).toFloat()
                // Mean distance, in key widths, between matching samples of the word and the
                // gesture.
                coarse /= (COARSE_SAMPLES*keyW)

                // Distance in key widths, plus 2.5 per unit beyond 0.6, so a distance of 1.0 costs
                // 2.0.
                fun cost(k: PointF, q: PointF): Float { val d=Math.hypot((k.x-q.x).toDouble(),(k.y-q.y).toDouble()).toFloat()/keyW; return if(d>0.6f) d+(d-0.6f)*2.5f else d }
                for (i in 0 until FINE_SAMPLES) dp[i] = cost(wp[0], gf[i])
                for (k in 1 until wp.size) {
                    var m = Float.MAX_VALUE
                    // dp[i] is the cheapest match of keys 0..k with key k at sample i and earlier
                    // keys at or before i; m is the running minimum.
                    for (i in 0 until FINE_SAMPLES) { if (dp[i]<m) m = dp[i]; nx[i] = cost(wp[k], gf[i]) + m }
                    val tmp=dp; dp=nx; nx=tmp
                }
                var pen=Float.MAX_VALUE; for (v in dp) if (v<pen) pen=v
                // Averaged per key so that long words are not penalized for having more keys.
                pen /= wp.size

                val rk = rank[w] ?: 50000
                // Rank 0 costs 0 and rank 999 costs about 0.31.
                val freq = ln((rk+1).toFloat()) * 0.045f  // rarer => higher cost
                val bonus = (if (w in user) 0.08f else 0f) + (if (w in preferred) 0.20f else 0f)
                val endCost = (Math.hypot((wp.first().x-fa.x).toDouble(),(wp.first().y-fa.y).toDouble()).toFloat() +
                               Math.hypot((wp.last().x-fb.x).toDouble(),(wp.last().y-fb.y).toDouble()).toFloat())/keyW
                // Lower is better.
                val score = coarse*0.70f + pen*1.20f + endCost*0.45f + freq - bonus
                cands.add(Cand(w, score))
            }
        }
        return cands.sortedBy { it.score }.map { it.word }.distinct().take(4)
    }

    private fun length(p: List<PointF>): Float { var s=0f; for (i in 1 until p.size) s+=Math.hypot((p[i].x-p[i-1].x).toDouble(),(p[i].y-p[i-1].y).toDouble()).toFloat(); return s }
    private fun resample(p: List<PointF>, n: Int): List<PointF> {
        // A zero-length path gives n copies of its first point.
        val len = length(p); if (len==0f) return List(n){ PointF(p[0].x,p[0].y) }
        val step = len/(n-1); val out = ArrayList<PointF>(n)
        var prev=PointF(p[0].x,p[0].y); out.add(prev); var acc=0f; var i=1
        while(i<p.size && out.size<n){
            val cur=p[i]; val d=Math.hypot((cur.x-prev.x).toDouble(),(cur.y-prev.y).toDouble()).toFloat()
            if (acc+d>=step && d>0){
                // Places a sample exactly one step along the path and restarts the count from it
                // without advancing i, so a long segment can yield several samples.
                val t=(step-acc)/d; prev=PointF(prev.x+(cur.x-prev.x)*t, prev.y+(cur.y-prev.y)*t); out.add(prev); acc=0f
            } else { prev=PointF(cur.x,cur.y); acc+=d; i++ }
        }
        // Rounding can leave fewer than n samples, so the last path point fills the rest.
        while(out.size<n) out.add(PointF(p.last().x,p.last().y))
        return out
    }
}
