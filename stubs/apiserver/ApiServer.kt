// Stand-in for the app's API servers and file host, on 127.0.0.1. It stores the device tokens it
// is sent, answers the download-link API from content.json in its data folder, and serves the
// files in files/ there, honouring Range for resumed downloads. It prints each request.
package apiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class ApiServer(private val dataDir: File, port: Int = 0) {
    /** The device tokens stored, by DeviceId. */
    val tokens = ConcurrentHashMap<String, String>()
    val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val base: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/api/device/token") { exchange ->
            val token = JSONObject(exchange.requestBody.reader().readText()).optString("Token")
            val deviceId = exchange.requestHeaders.getFirst("DeviceId").orEmpty()
            val stored = token.isNotEmpty() && deviceId.isNotEmpty()
            if (stored) tokens[deviceId] = token
            // A body of "false" asks the app to send the token again.
            send(exchange, 200, stored.toString().toByteArray())
        }
        http.createContext("/api/content/getDownloadLink") { exchange ->
            val contentId = exchange.requestURI.query.orEmpty().substringAfter("contentId=").substringBefore('&')
            val content = JSONObject(File(dataDir, "content.json").readText()).optJSONObject(contentId)
            if (content == null) {
                send(exchange, 404, "unknown content $contentId".toByteArray())
            } else {
                // The data file names this server's files by path.
                content.put("subtitleLink", base + content.getString("subtitleLink"))
                val items = content.getJSONArray("downloadItems")
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    item.put("link", base + item.getString("link"))
                }
                send(exchange, 200, content.toString().toByteArray())
            }
        }
        http.createContext("/files/") { exchange ->
            val file = File(dataDir, exchange.requestURI.path.removePrefix("/"))
            if (!file.isFile) {
                send(exchange, 404, "no file ${file.name}".toByteArray())
            } else {
                val bytes = file.readBytes()
                val range = exchange.requestHeaders.getFirst("Range")
                val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                exchange.responseHeaders.add("Content-Type",
                    URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
                if (range != null) {
                    exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                }
                send(exchange, if (range != null) 206 else 200, bytes.copyOfRange(from, bytes.size))
            }
        }
    }

    fun start(): ApiServer {
        http.start()
        println("API server stand-in at $base")
        return this
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        println("server: ${exchange.requestMethod} ${exchange.requestURI} -> $status")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
