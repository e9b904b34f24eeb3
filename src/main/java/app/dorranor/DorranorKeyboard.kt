/*
 * Runs a soft keyboard whose input view stacks a suggestion strip over a key view drawn in code,
 * with a preview layer laid on top. Every key release goes through press, which either switches
 * layout or calls typed, back, space or enter; these commit text through the current
 * InputConnection. Two fields carry the typing state: `word` holds the letters of the word in
 * progress and `prev` holds the last finished word. The strip is filled from them, with
 * GlideDecoder.complete working on `word` and WordMemory.predict working on `prev`. A finished or
 * picked word is recorded in WordMemory as a pair with `prev`. A swipe across letter keys is
 * decoded by GlideDecoder into a committed word, and holding a letter opens its accent variants.
 * onCreateInputView must run before onStartInputView, because the latter uses strip and keys.
 */
package app.dorranor

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.inputmethodservice.InputMethodService
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.abs

// The input method: a suggestion strip over code-drawn keys, with glide, long-press variants and an emoji tray.
class DorranorKeyboard : InputMethodService() {
    val BUBBLE = Color.WHITE
    val ACCENT = LIME
    val ON_ACCENT = NEAR_BLACK
    val INK = NEAR_BLACK
    private val PAPER = 0xFFF6F5F1.toInt()
    private val SPECIAL = 0xFFE6E3DC.toInt()

    /**
     * Converts density-independent pixels to pixels; at density 2.0, dp(44f) gives 88f.
     */
    fun dp(v: Float) = v * resources.displayMetrics.density
    /**
     * Kind 0 gives a clock tick and any other value a keyboard tap; root is null until
     * onCreateInputView runs, so calls before that do nothing.
     */
    fun feedback(kind: Int) {
        root?.performHapticFeedback(if (kind == 0) HapticFeedbackConstants.CLOCK_TICK else HapticFeedbackConstants.KEYBOARD_TAP)
    }

    private var root: FrameLayout? = null
    private lateinit var strip: LinearLayout
    private lateinit var body: FrameLayout
    private lateinit var keys: Keys
    private lateinit var preview: PreviewLayer
    /**
     * Each shift press moves this 0→1→2→0; state 1 drops back to 0 after one typed string or one
     * glided word, while state 2 stays.
     */
    private var shift = 0                  // 0 off, 1 next letter, 2 locked
    private var digits = false
    /**
     * Holds only letters and apostrophes typed since the last space, pick, glide, enter or other
     * character; its length is how many characters a completion replaces.
     */
    private val word = StringBuilder()     // the word being typed
    private var prev = ""                  // the last word finished

    override fun onCreate() {
        super.onCreate()
        // Runs once per service, before any input view exists and so before any decode or
        // completion call from the keys.
        GlideDecoder.load(this)
    }

    override fun onCreateInputView(): View {
        val r = FrameLayout(this)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(PAPER) }
        strip = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // -1 is MATCH_PARENT: the strip spans the full width at 44dp high.
        col.addView(strip, LinearLayout.LayoutParams(-1, dp(44f).toInt()))
        body = FrameLayout(this)
        keys = Keys()
        body.addView(keys)
        col.addView(body, LinearLayout.LayoutParams(-1, dp(216f).toInt()))
        r.addView(col)
        // Added after the column, so the FrameLayout draws the preview above the keys.
        preview = PreviewLayer(this)
        // As tall as strip and keys, so the input view wraps them rather than the screen.
        r.addView(preview, FrameLayout.LayoutParams(-1, dp(260f).toInt()))
        root = r
        return r
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Clears per-field state so a new editor starts with no partial word, no previous word,
        // shift off and the letter layout.
        word.clear(); prev = ""; shift = 0; digits = false
        showKeys()
        // An empty previous word asks WordMemory for start-of-text predictions, and they replace
        // nothing.
        offer(WordMemory.predict(""), 0)
    }

    private fun ic(): InputConnection? = currentInputConnection

    // ---- suggestion strip ----
    // Each suggestion replaces the last `replace` characters; completions add a space.
    private fun offer(words: List<String>, replace: Int) {
        // The strip is rebuilt on every call; each word gets width 0 and weight 1, so all
        // suggestions share the width equally.
        strip.removeAllViews()
        for (w in words) strip.addView(TextView(this).apply {
            text = w; textSize = 16f; setTextColor(INK); gravity = Gravity.CENTER
            setOnClickListener { pick(w, replace) }
        }, LinearLayout.LayoutParams(0, -1, 1f))
        val clip = getSystemService(ClipboardManager::class.java)
        // The paste icon is appended only while the clipboard holds a primary clip, and it is only
        // checked when offer runs.
        if (clip?.hasPrimaryClip() == true) strip.addView(IconKey("paste") { paste() }, LinearLayout.LayoutParams(dp(48f).toInt(), -1))
    }

    private fun pick(w: String, replace: Int) {
        val ic = ic() ?: return
        // For a completion, `replace` is the partial word's length, so with "hel" typed, picking
        // "hello" deletes 3 characters and commits "hello ". For a glide alternative it also
        // covers the trailing space.
        if (replace > 0) ic.deleteSurroundingText(replace, 0)
        ic.commitText("$w ", 1)
        // Every committed suggestion is passed to the decoder and stored as a pair with the
        // previous word, then becomes the previous word for the next prediction.
        GlideDecoder.prefer(w)
        WordMemory.record(prev, w)
        prev = w; word.clear()
        offer(WordMemory.predict(prev), 0)
    }

    private fun typed(s: String) {
        ic()?.commitText(s, 1)
        // Strings of letters or apostrophes, including an uppercased letter, extend the word. Any
        // other string, such as a digit, punctuation or an emoji, ends it and also clears prev.
        if (s.all { it.isLetter() || it == '\'' }) word.append(s) else { word.clear(); prev = "" }
        // One-shot shift ends after this commit; the redraw turns the key labels back to
        // lowercase.
        if (shift == 1) { shift = 0; keys.invalidate() }
        // The completions replace word.length characters when picked; after a non-letter the word
        // is empty, so that is 0.
        offer(GlideDecoder.complete(word.toString(), 3), word.length)
    }

    private fun space() {
        val ic = ic() ?: return
        var w = word.toString()
        if (w.isNotEmpty()) {
            // When correct returns a replacement, the typed word is deleted by its length and the
            // fix committed in its place, so learning and memory below see the fix. For example,
            // typed "teh" deletes 3 characters.
            GlideDecoder.correct(w)?.let { fix -> ic.deleteSurroundingText(w.length, 0); ic.commitText(fix, 1); w = fix }
            GlideDecoder.learnTyped(w)
            WordMemory.record(prev, w)
            prev = w
        }
        // A space is committed even when no word is in progress.
        ic.commitText(" ", 1)
        word.clear()
        offer(WordMemory.predict(prev), 0)
    }

    private fun back() {
        // One character before the cursor is always deleted, but the word only shrinks while it
        // has letters, so backspacing into earlier text leaves it empty.
        ic()?.deleteSurroundingText(1, 0)
        if (word.isNotEmpty()) word.setLength(word.length - 1)
        offer(GlideDecoder.complete(word.toString(), 3), word.length)
    }

    private fun enter() {
        val info = currentInputEditorInfo
        // A real editor action runs only when the mask gives one above NONE and the field doesn't
        // set NO_ENTER_ACTION; for a field with IME_ACTION_SEARCH, the search runs instead of a
        // "\n" being inserted.
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        if (action > EditorInfo.IME_ACTION_NONE && info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0)
            ic()?.performEditorAction(action)
        else ic()?.commitText("\n", 1)
        word.clear(); prev = ""
    }

    /**
     * Picks the icon the key view draws on the enter key, following the same test as enter(): the
     * NO_ENTER_ACTION flag or an unlisted action gives "enter".
     */
    private fun enterIcon(): String {
        val info = currentInputEditorInfo ?: return "enter"
        if (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) return "enter"
        return when (info.imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_SEND -> "send"
            EditorInfo.IME_ACTION_SEARCH -> "search"
            EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT -> "done"
            else -> "enter"
        }
    }

    private fun glided(found: List<String>) {
        if (found.isEmpty()) return
        // Under shift 1 or 2, only the first letter is raised, so caps lock doesn't uppercase the
        // whole glided word.
        val w = if (shift > 0) found[0].replaceFirstChar { it.uppercase() } else found[0]
        if (shift == 1) shift = 0
        ic()?.commitText("$w ", 1)
        WordMemory.record(prev, w)
        prev = w; word.clear()
        // The other candidates stay offered; each replaces w.length + 1 characters, so after
        // committing "hello " a pick removes 6 characters, the word and its space.
        offer(found.drop(1), w.length + 1)
    }

    // ---- paste ----
    private fun paste() {
        val clip = getSystemService(ClipboardManager::class.java)?.primaryClip ?: return
        val item = clip.getItemAt(0)
        val uri = item.uri
        // The type comes from the content resolver when the item has a URI, and otherwise from the
        // clip description's first type.
        val mime = uri?.let { contentResolver.getType(it) } ?: clip.description.getMimeType(0)
        val accepts = currentInputEditorInfo?.contentMimeTypes?.any { ClipDescription.compareMimeTypes(mime, it) } == true
        if (uri != null && mime.startsWith("image/") && accepts) {
            // The image is copied through PasteProvider and committed under its served URI with
            // read permission; a thrown error or a null result ends the paste with nothing
            // committed.
            val served = try { PasteProvider.store(this, uri, mime) } catch (_: Exception) { null } ?: return
            ic()?.commitContent(InputContentInfo(served, ClipDescription("pasted", arrayOf(mime)), null),
                InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)
        } else {
            // Anything that isn't an accepted image is pasted as text; empty text commits nothing,
            // and a paste clears the word so completions don't extend it.
            val t = item.coerceToText(this)?.toString().orEmpty()
            if (t.isNotEmpty()) { ic()?.commitText(t, 1); word.clear() }
        }
    }

    // ---- emoji tray ----
    private fun showKeys() { body.removeAllViews(); body.addView(keys); keys.invalidate() }

    private fun showEmoji() {
        // Any key preview still showing is hidden before the tray replaces the keys.
        preview.hide()
        val tray = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val tabs = LinearLayout(this)
        // EMOJI is a linked map, so categories keep their written order and tab i matches page i.
        val names = EMOJI.keys.toList()
        // Every page is exactly one screen width wide, so tab i scrolls the pager to i * w; with w
        // = 1080, the third tab scrolls to 2160.
        val w = resources.displayMetrics.widthPixels
        val pages = LinearLayout(this)
        val tabViews = ArrayList<TextView>()
        // The pager reports a page index, and that tab alone is given the accent background.
        val pager = EmojiPager(this) { p -> tabViews.forEachIndexed { i, t -> t.setBackgroundColor(if (i == p) ACCENT else PAPER) } }
        // The ABC tab isn't in tabViews, so tabViews indexes line up with the pages; it brings
        // back the keys through showKeys.
        tabs.addView(TextView(this).apply {
            text = "ABC"; textSize = 13f; setTextColor(INK); gravity = Gravity.CENTER; setBackgroundColor(SPECIAL)
            setOnClickListener { showKeys() }
        }, LinearLayout.LayoutParams(0, dp(36f).toInt(), 1f))
        names.forEachIndexed { i, n ->
            val t = TextView(this).apply {
                // Each tab shows its category's first emoji, with the category name as its content
                // description.
                text = EMOJI.getValue(n)[0]; textSize = 18f; gravity = Gravity.CENTER; contentDescription = n
                setOnClickListener { pager.smoothScrollTo(i * w, 0) }
            }
            tabViews.add(t); tabs.addView(t, LinearLayout.LayoutParams(0, dp(36f).toInt(), 1f))
            // Tapping an emoji goes through typed, which commits it and, since it isn't letters,
            // clears the word and prev.
            val grid = EmojiGrid(this, EMOJI.getValue(n), dp(44f), dp(26f), SPECIAL) { typed(it) }
            pages.addView(ScrollView(this).apply { addView(grid) }, LinearLayout.LayoutParams(w, -1))
        }
        // The first category is highlighted before any page callback arrives.
        tabViews[0].setBackgroundColor(ACCENT)
        // The row of pages wraps its content, so it is as wide as all pages side by side and the
        // pager scrolls across them.
        pager.addView(pages, FrameLayout.LayoutParams(-2, -1))
        tray.addView(tabs)
        tray.addView(pager, LinearLayout.LayoutParams(-1, 0, 1f))
        body.removeAllViews(); body.addView(tray)
    }

    // ---- keys ----
    private class Key(val label: String, val code: String, val weight: Float = 1f) { val r = RectF() }

    /**
     * Builds new Key objects with empty rectangles on each call, so relayout has to place them
     * again. The bottom row holds the mode key, emoji, space and enter, weighted 1.5, 1.2, 5 and
     * 1.5; an empty label means the key draws an icon.
     */
    private fun rows(): List<List<Key>> {
        fun chars(s: String) = s.map { Key(it.toString(), it.toString()) }
        val bottom = listOf(Key(if (digits) "ABC" else "", if (digits) "abc" else "numrow", 1.5f), Key("", "emoji", 1.2f),
            Key("space", "space", 5f), Key("", "enter", 1.5f))
        return if (digits) listOf(chars("1234567890"), chars("-/:;()&@\"'"), chars(".,?!#%*+="), bottom)
        else listOf(chars("qwertyuiop"), chars("asdfghjkl"),
            listOf(Key("", "shift", 1.5f)) + chars("zxcvbnm") + Key("", "back", 1.5f), bottom)
    }

    private fun press(k: Key) {
        // Every key release gives the keyboard-tap haptic before acting.
        feedback(1)
        when (k.code) {
            "shift" -> { shift = (shift + 1) % 3; keys.invalidate() }
            "back" -> back()
            "numrow" -> { digits = true; keys.relayout() }
            "abc" -> { digits = false; keys.relayout() }
            "emoji" -> showEmoji()
            "space" -> space()
            "enter" -> enter()
            else -> typed(if (shift > 0) k.label.uppercase() else k.label)
        }
    }

    /**
     * Draws the rows and turns touches into taps, glides or variant picks; a key acts on release,
     * not on press.
     */
    private inner class Keys : View(this@DorranorKeyboard) {
        private var rows = rows()
        private val kp = Paint(Paint.ANTI_ALIAS_FLAG)
        private val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT }
        /**
         * Movement past this distance from the down point turns a letter press into a glide.
         */
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private var down: Key? = null
        private var downX = 0f; private var downY = 0f
        private val path = ArrayList<PointF>()
        private var gliding = false
        private var alts: List<String> = emptyList()
        /**
         * Runs 350 ms after a press on a key with a one-character label, unless release, cancel or
         * a glide removes it first. Only keys with a VARIANTS entry open the tray, and the
         * variants are uppercased under shift.
         */
        private val hold = Runnable {
            val k = down ?: return@Runnable
            val v = VARIANTS[k.code] ?: return@Runnable
            alts = v.map { if (shift > 0) it.uppercase() else it }
            // top + body.top moves the key rectangle from key-view coordinates into the column
            // that sits at the input view's top.
            preview.showAlts(alts, k.r, top.toFloat() + body.top, 0)
        }

        fun relayout() { rows = rows(); place(); invalidate() }

        private fun place() {
            // Each row gets an equal share of the height, and every key is inset 3dp on all sides.
            val gap = dp(3f); val h = height.toFloat() / rows.size
            rows.forEachIndexed { i, row ->
                val unit = width / (if (i == 1 && !digits) 10f else row.sumOf { it.weight.toDouble() }.toFloat())
                // The width left after the keys is split evenly on both sides; for rows whose
                // weights fill the unit exactly, it is 0.
                var x = (width - unit * row.sumOf { it.weight.toDouble() }.toFloat()) / 2
                for (k in row) { k.r.set(x + gap, i * h + gap, x + unit * k.weight - gap, (i + 1) * h - gap); x += unit * k.weight }
            }
        }

        /**
         * Places keys whenever the size changes; until the first layout, every rectangle is empty
         * and at() finds nothing.
         */
        override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = place()

        /**
         * The first key whose rectangle holds the point wins; the gaps between keys belong to no
         * key, so a press there is ignored.
         */
        private fun at(x: Float, y: Float) = rows.flatten().firstOrNull { it.r.contains(x, y) }

        override fun onDraw(c: Canvas) {
            tp.textSize = dp(20f)
            for (k in rows.flatten()) {
                // One-character keys and space are white and the others the special shade; enter
                // is always accented, and shift is accented while on.
                kp.color = if (k.label.length == 1 || k.code == "space") Color.WHITE else SPECIAL
                if (k.code == "enter" || (k.code == "shift" && shift > 0)) kp.color = ACCENT
                c.drawRoundRect(k.r, dp(6f), dp(6f), kp)
                kp.color = INK
                val icon = when (k.code) {
                    "shift" -> listOf("shift", "shiftOn", "caps")[shift]
                    "back", "numrow", "emoji" -> k.code
                    "enter" -> enterIcon()
                    else -> null
                }
                if (icon != null) Icons.draw(c, icon, k.r.centerX(), k.r.centerY(), dp(22f), kp)
                else {
                    tp.color = INK; tp.textSize = if (k.label.length == 1) dp(20f) else dp(14f)
                    val l = if (shift > 0 && k.label.length == 1) k.label.uppercase() else k.label
                    // ascent is negative, so subtracting half of descent + ascent moves the
                    // baseline so the text sits centred vertically in the key.
                    c.drawText(l, k.r.centerX(), k.r.centerY() - (tp.descent() + tp.ascent()) / 2, tp)
                }
            }
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A press in a gap returns without setting down, so later moves and the
                    // release are ignored.
                    val k = at(e.x, e.y) ?: return true
                    down = k; downX = e.x; downY = e.y; gliding = false; alts = emptyList()
                    path.clear(); path.add(PointF(e.x, e.y))
                    // Only keys with a one-character label show the preview and arm the long-press
                    // timer.
                    if (k.label.length == 1) {
                        preview.show(if (shift > 0) k.label.uppercase() else k.label, k.r, top.toFloat() + body.top)
                        postDelayed(hold, 350)
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val k = down ?: return true
                    // Once the variant tray is open, movement only changes the highlighted variant
                    // and adds nothing to the glide path.
                    if (alts.isNotEmpty()) { preview.altIndexAt(e.x); return true }
                    path.add(PointF(e.x, e.y))
                    // A glide can start only from a lowercase letter key, once x or y strays past
                    // slop; starting it cancels the long press and hides the preview. Digit and
                    // symbol keys never glide.
                    if (!gliding && k.code.length == 1 && k.code[0] in 'a'..'z' &&
                        (abs(e.x - downX) > slop || abs(e.y - downY) > slop)) {
                        gliding = true; removeCallbacks(hold); preview.hide()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    removeCallbacks(hold)
                    val k = down ?: return true
                    down = null
                    when {
                        // The variant under the finger's x is committed, and the tray closes.
                        alts.isNotEmpty() -> { typed(alts[preview.altIndexAt(e.x)]); alts = emptyList(); preview.hide() }
                        gliding -> {
                            // Maps each letter to its key centre. In digits mode there are no
                            // letter keys, but gliding can't start there.
                            val centres = rows.flatten().filter { it.code.length == 1 && it.code[0] in 'a'..'z' }
                                .associate { it.code[0] to PointF(it.r.centerX(), it.r.centerY()) }
                            // The width of the top row's first key is handed to the decoder along
                            // with the path and the centres.
                            glided(GlideDecoder.decode(path, centres, rows[0][0].r.width()))
                        }
                        else -> { preview.hideSoon(); press(k) }
                    }
                }
                // A cancelled gesture clears the press without acting.
                MotionEvent.ACTION_CANCEL -> { removeCallbacks(hold); down = null; preview.hide() }
            }
            // Always claims the event, so the view keeps getting the rest of the gesture.
            return true
        }
    }

    // A strip key drawn with one of the Icons.
    private inner class IconKey(private val name: String, go: () -> Unit) : View(this@DorranorKeyboard) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * The icon name doubles as the accessibility label, and a click runs the given action.
         */
        init { setOnClickListener { go() }; contentDescription = name }
        override fun onDraw(c: Canvas) { p.color = INK; Icons.draw(c, name, width / 2f, height / 2f, dp(22f), p) }
    }

    companion object {
        /**
         * Keyed by key code; only these letters open a variant tray on a long press.
         */
        private val VARIANTS = mapOf(
            "a" to listOf("à", "á", "â", "ä", "å"), "e" to listOf("è", "é", "ê", "ë"),
            "i" to listOf("ì", "í", "î", "ï"), "o" to listOf("ò", "ó", "ô", "ö"),
            "u" to listOf("ù", "ú", "û", "ü"), "n" to listOf("ñ"), "c" to listOf("ç"), "s" to listOf("ß"))
        /**
         * Each category string is split on spaces, so every entry is one emoji string, including
         * those with variation selectors.
         */
        private val EMOJI = linkedMapOf(
            "Smileys" to "😀 😂 🙂 😉 😊 😍 😘 😎 🤔 😅 😭 😡 😴 🥳 😇 🙃".split(" "),
            "Hearts" to "❤️ 🧡 💛 💚 💙 💜 🖤 💔 💕 💖 💘 💯 ✨ 🔥 ⭐ 🎉".split(" "),
            "Hands" to "👍 👎 👌 ✌️ 🤞 👏 🙌 🙏 💪 👋 🤝 👀 🤷 🙈 🤗 🫶".split(" "),
            "Food" to "☕ 🍕 🍔 🍟 🌮 🍣 🍩 🍰 🍫 🍿 🍺 🍷 🍹 🥂 🍎 🥑".split(" "))
    }
}
