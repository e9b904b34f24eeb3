package app.dorranor

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

/** A test HTTP peer on this machine: answers each path with a fixed code and body, and keeps what came in. */
class Peer(private val answers: Map<String, Pair<Int, String>>) : AutoCloseable {
    class Call(val method: String, val path: String, val body: String, val headers: Map<String, String>) {
        val json get() = JSONObject(body)
    }
    val calls = java.util.concurrent.CopyOnWriteArrayList<Call>()
    private val server = HttpServer.create(InetSocketAddress(0), 0).apply {
        createContext("/") { x ->
            calls.add(Call(x.requestMethod, x.requestURI.path, x.requestBody.readBytes().decodeToString(),
                x.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }))
            val (code, body) = answers[x.requestURI.path] ?: (404 to "{}")
            val b = body.toByteArray(); x.sendResponseHeaders(code, b.size.toLong()); x.responseBody.write(b); x.close()
        }
        start()
    }
    /** Prefs.server ignores localhost, so the app reaches this peer by the machine's host name. */
    val url = "http://${InetAddress.getLocalHost().hostName}:${server.address.port}"
    override fun close() = server.stop(0)
}
