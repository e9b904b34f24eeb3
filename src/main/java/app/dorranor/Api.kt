/*
 * Runs JSON HTTP requests against the server address and bearer token read from Prefs on a cached
 * thread pool, then posts the status code and parsed body back to the main looper. A SHA-256 hash
 * of the ANDROID_ID, salted with a fixed prefix, is computed lazily, cached in device, and sent as
 * a header when signed in or on auth paths. The callback always runs on the main thread, and
 * connection failures arrive as code -1.
 */
package app.dorranor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONObject

/** Talks to the dorranor server. The server address and token live in
 *  Prefs. */
object Api {
    private val pool = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Empty means not yet computed or unavailable, so the lookup is retried on each later call
     * until it succeeds.
     */
    private var device = ""

    /**
     * Returns an empty string if ANDROID_ID is missing or any step throws, and the caller then
     * omits the header.
     */
    private fun device(ctx: Context): String {
        if (device.isEmpty()) try {
            val id = Settings.Secure.getString(
                ctx.contentResolver, Settings.Secure.ANDROID_ID
            ).orEmpty()
            if (id.isNotEmpty()) {
                val d = MessageDigest.getInstance("SHA-256")
                    .digest(("dorranor:$id").toByteArray())
                // Lowercase hex of the 32-byte digest, giving 64 characters.
                device = d.joinToString("") { "%02x".format(it) }
            }
        } catch (_: Exception) {}
        return device
    }

    fun call(
        ctx: Context, method: String, path: String, body: JSONObject?,
        cb: (Int, JSONObject?) -> Unit
    ) {
        // Server and token are read on the calling thread before the handoff; trimming trailing
        // slashes keeps a server ending in "/" from doubling the slash before path.
        val server = Prefs.server(ctx).trimEnd('/')
        val token = Prefs.token(ctx)
        pool.execute {
            var code = -1
            var json: JSONObject? = null
            try {
                val conn = URL("$server$path").openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = 5000
                conn.readTimeout = 25000
                conn.setRequestProperty("Content-Type", "application/json")
                // The hashed device id goes out when signed in or on auth endpoints.
                if (token.isNotEmpty() || path.startsWith("/api/auth/")) {
                    val d = device(ctx)
                    if (d.isNotEmpty()) conn.setRequestProperty("X-Dorranor-Device", d)
                }
                if (token.isNotEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                code = conn.responseCode
                // A non-2xx response reads errorStream, which may be null, and that leaves text
                // empty.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // An empty or non-JSON body yields a null object alongside the real status code.
                json = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    null
                }
            } catch (e: Exception) {
                // Any connection or I/O failure reaches the callback as code -1 with this error
                // object, even when the status line came before the failure.
                code = -1
                json = JSONObject().put("error", "Can't reach the server (${e.message ?: "network error"})")
            }
            // Posting to the main looper lets the callback touch views directly.
            main.post { cb(code, json) }
        }
    }
}
