/*
 * Copies a content stream into cache/paste under a millisecond-timestamp file name and returns a
 * content URI whose path is that name. openFile and query turn a URI back into a file only through
 * file(), so they can reach only names that match NAME and already exist. Writes through the
 * provider go nowhere: insert returns null, update and delete return 0, and any open mode other
 * than "r" throws.
 */
package app.dorranor

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

// Serves pasted images from the cache dir over a read-only content:// URI.
class PasteProvider : ContentProvider() {
    companion object {
        /**
         * 25 MiB cap, checked against the running byte count while copying.
         */
        private const val MAX = 25L * 1024 * 1024
        /**
         * Digits, a dot and a lowercase extension of 1 to 5 chars, the shape store produces;
         * "123.png" passes, anything with a slash or a second dot fails.
         */
        private val NAME = Regex("[0-9]+\\.[a-z0-9]{1,5}")
        /**
         * mkdirs runs on every call, so the directory exists before any listing or write.
         */
        private fun dir(ctx: Context) = File(ctx.cacheDir, "paste").also { it.mkdirs() }

        // Copy a stream into the cache dir and return its serving URI.
        // Files older than a minute are swept first; empty or oversized copies yield null.
        @Throws(IOException::class)
        fun store(ctx: Context, src: Uri, mime: String): Uri? {
            // A MIME type with no known extension falls back to png.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "png"
            // Sweeps files last modified more than 60 s ago before writing the new one.
            dir(ctx).listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 60_000) it.delete() }
            val f = File(dir(ctx), "${System.currentTimeMillis()}.$ext")
            var total = 0L
            ctx.contentResolver.openInputStream(src)?.use { i -> f.outputStream().use { o ->
                val b = ByteArray(65536); var n: Int
                // read returns -1 at end of stream. Once total passes MAX, the partial file is
                // deleted and null returned; a 30 MiB source stops after the chunk that crosses
                // 26214400 bytes.
                while (i.read(b).also { n = it } >= 0) { total += n; if (total > MAX) { f.delete(); return null }; o.write(b, 0, n) }
            } } ?: return null
            // An empty copy stays on disk until a later sweep removes it.
            if (total == 0L) return null
            return Uri.parse("content://${ctx.packageName}.paste/${f.name}")
        }
    }

    private fun file(uri: Uri): File? {
        // context is null until the provider is attached.
        val ctx = context ?: return null
        val name = uri.lastPathSegment ?: return null
        if (!NAME.matches(name)) return null
        return File(dir(ctx), name).takeIf { it.exists() }
    }

    override fun onCreate(): Boolean = true
    /**
     * The MIME type comes from the extension after the last dot; an unknown or missing one gives
     * image/png.
     */
    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment?.substringAfterLast('.')) ?: "image/png"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Exact match only, so "rw" and "w" are refused as well.
        if (mode != "r") throw SecurityException("read only")
        val f = file(uri) ?: throw FileNotFoundException()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    // Without a projection, reports display name and size.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val f = file(uri) ?: return null
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val c = MatrixCursor(cols)
        // The row follows the requested column order; columns other than name and size get null.
        c.addRow(cols.map { when (it) { OpenableColumns.DISPLAY_NAME -> f.name; OpenableColumns.SIZE -> f.length(); else -> null } }.toTypedArray())
        return c
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
