// Stand-in for the outside conversion service that the app reaches through Retrofit: a small HTTP
// server on loopback, started by the tests and the start. Search works out the video id from the
// link, looks it up in catalogue.tsv and lists one mp3 entry per file that media/ holds for that
// id; convert checks the token of a search it answered and gives the URL that serves the file.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.jaudiotagger.audio.AudioFileIO

object ConversionService {
    private val media = File("stubs/service/media")
    private val catalogue = File("stubs/service/catalogue.tsv").readLines().map { it.split('\t') }.associateBy { it[0] }
    private val videoId = Regex("(?:youtube\\.com/watch\\?(?:.*&)?v=|youtu\\.be/)([\\w-]+)")
    // The token of each search answered, with its video id and expiry
    private val searches = ConcurrentHashMap<String, Pair<String, String>>()

    /** The server's base URL; the server starts on first use. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/search") { it.json(search(it.parts())) }
        server.createContext("/api/convert") { exchange ->
            if (exchange.requestHeaders.getFirst("X-Requested-Key") == null) exchange.reply(401, ByteArray(0), "text/plain")
            else exchange.json(convert(exchange.parts()))
        }
        server.createContext("/media/") { it.reply(200, File(media, it.requestURI.path.substringAfterLast('/')).readBytes(), "audio/mpeg") }
        server.start()
        "http://127.0.0.1:${server.address.port}/"
    }

    private fun search(parts: Map<String, String>): Map<String, Any> {
        val entry = videoId.find(parts["v"].orEmpty())?.let { catalogue[it.groupValues[1]] }
        if (entry == null || parts["f"] != "mp3") return mapOf("status" to "ok", "mess" to "Video not found")
        val (vid, title, artist) = entry
        val mp3 = media.listFiles { file -> file.name.startsWith("$vid-") }!!.associate { file ->
            val k = AudioFileIO.read(file).audioHeader.bitRateAsNumber.toString()
            "mp3$k" to mapOf("k" to k, "f" to file.name)
        }
        val token = UUID.randomUUID().toString()
        val timeExpires = (System.currentTimeMillis() / 1000 + 600).toString()
        searches[token] = vid to timeExpires
        return mapOf("status" to "ok", "vid" to vid, "title" to title, "a" to artist, "links" to mapOf("mp3" to mp3),
            "token" to token, "timeExpires" to timeExpires)
    }

    private fun convert(parts: Map<String, String>): Map<String, Any> {
        val vid = parts["vid"].orEmpty()
        val fId = parts["fId"].orEmpty()
        val answered = searches[parts["token"].orEmpty()] == vid to parts["timeExpires"]
        val current = (parts["timeExpires"]?.toLongOrNull() ?: 0) > System.currentTimeMillis() / 1000
        if (!answered || !current || !fId.startsWith("$vid-") || !File(media, fId).isFile)
            return mapOf("c_status" to "FAILED")
        return mapOf("c_status" to "CONVERTED", "d_url" to url + "media/" + fId)
    }

    // The text parts of a multipart form, by name
    private fun HttpExchange.parts(): Map<String, String> {
        val boundary = requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val body = String(requestBody.readBytes(), Charsets.ISO_8859_1)
        return body.split("--$boundary").filter { it.contains("\r\n\r\n") }.associate { part ->
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Regex("name=\"([^\"]*)\"").find(part)!!.groupValues[1] to String(value.toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun HttpExchange.json(answer: Map<String, Any>) = reply(200, Gson().toJson(answer).toByteArray(), "application/json")

    private fun HttpExchange.reply(code: Int, bytes: ByteArray, type: String) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
