package app.dorranor

/** One read of the screen. `app` is a chat label, `pkg` identifies which app,
 *  `chat` = the screen was a chat. */
class Read(
    val lines: List<Extractor.Line>,
    val app: String,
    val pkg: String,
    val chat: Boolean = true,
    /** Card texts read from the screen. */
    val cards: List<String> = emptyList(),
) {
    /**
     * Volatile, so a write from one thread is seen by readers on others.
     */
    @Volatile var image: String? = null
    var full: String = ""
    /**
     * The image is not considered.
     */
    val empty: Boolean get() = lines.isEmpty() && cards.isEmpty() && full.isBlank()
}
