/*
 * Runs a small blocking HTTP server on the phone's local network so a browser can list, add,
 * re-date and delete slides, and renders QR bitmaps for sharing a link. start binds the first free
 * port from 8080 to 8089 and starts an accept thread that hands each connection to a four-thread
 * pool. There, read parses one request and handle checks the key and dispatches to SlideStore.
 * port and socket are the shared state, and stop closes the socket, which ends the accept loop.
 */
package bh.prayerclocks

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import android.content.Context
import android.net.ConnectivityManager
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** Renders text as a black-on-white QR bitmap. */
fun qrBitmap(text: String, size: Int): Bitmap {
    // The matrix can come out larger than size, so the later steps use its own width and height.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 1))
    // Pixels are filled row by row: with width 200, index 450 maps to x = 450 % 200 = 50 and y =
    // 450 / 200 = 2.
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

/**
 * A tiny local web server so the slides can be managed from a browser.
 *
 *  - Requires a key held in SharedPreferences. Wrong key →
 *    every route except the index page is refused.
 *
 * Protocol: a tiny hand-rolled blocking HTTP server over java.net.ServerSocket
 * writes enough HTTP/1.1 for the fixed set of local routes (fixed-length
 * responses only).
 */
object SlideServer {
    /**
     * Zero means not running, which is what pageUrl checks.
     */
    @Volatile var port: Int = 0
        private set
    /**
     * Non-null means the server has started, and start returns early while it is set.
     */
    @Volatile private var socket: ServerSocket? = null
    /**
     * Daemon threads don't keep the process alive; at most four requests run at once and the rest
     * wait in the queue.
     */
    private val pool = Executors.newFixedThreadPool(4) { Thread(it, "slides-http").apply { isDaemon = true } }

    /** The access key — generated once, then stable. */
    fun key(context: Context): String {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The key is made on the first call and saved, so later calls and restarts return the same
        // one.
        return prefs.getString("slidesKey", null) ?: newKey().also { prefs.edit().putString("slidesKey", it).apply() }
    }

    private fun newKey(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // The 16 random bytes become two lowercase hex digits each, giving 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** This phone's local IPv4 on the active interface. */
    fun address(context: Context): String? = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val link = cm.getLinkProperties(cm.activeNetwork)
        // Gives null when there is no active network or no IPv4 address, and any exception also
        // becomes null.
        link?.linkAddresses?.map { it.address }?.firstOrNull { it is Inet4Address }?.hostAddress
    }.getOrNull()

    /** The URL to open, or null if there's no address yet or the server isn't running. */
    fun pageUrl(context: Context): String? {
        val ip = address(context) ?: return null
        if (port == 0) return null
        return "http://" + ip + ":" + port + "" + key(context)
    }

    @Synchronized fun start(context: Context) {
        // Calling start again while running does nothing.
        if (socket != null) return
        // The application context is kept because the handler threads outlive the caller.
        val app = context.applicationContext
        // A few ports in case one is taken.
        val bound = (8080..8089).firstNotNullOfOrNull { p -> runCatching { ServerSocket(p) }.getOrNull() } ?: return
        // State changes only after a bind succeeds; if all ten ports fail, start returns and port
        // stays 0.
        socket = bound
        port = bound.localPort
        Thread({
            // After stop closes the socket, accept throws, runCatching turns that into null, and
            // the loop sees isClosed and ends.
            while (!bound.isClosed) {
                val client = runCatching { bound.accept() }.getOrNull() ?: continue
                // use closes the connection after one response, and runCatching keeps a failing
                // request from killing the worker.
                pool.execute { runCatching { client.use { handle(app, it) } } }
            }
        }, "slides-accept").apply { isDaemon = true }.start()
    }

    @Synchronized fun stop() {
        // Closing ends the accept loop, and port 0 makes pageUrl return null; requests already in
        // progress still finish.
        runCatching { socket?.close() }
        socket = null
        port = 0
    }

    // --- request handling ---

    private class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray)

    /**
     * Reads byte by byte up to a line feed. At end of stream it returns the partial line, or null
     * if nothing was read.
     */
    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buf.size() == 0) null else buf.toString("UTF-8")
            if (b == '\n'.code) return buf.toString("UTF-8").trimEnd(*charArrayOf())
            buf.write(b)
            // A line over 8192 bytes gives null, which aborts the whole request.
            if (buf.size() > 8192) return null
        }
    }

    private fun parseQuery(q: String): Map<String, String> = q.split(*charArrayOf()).filter { it.isNotEmpty() }.associate { part ->
        val eq = part.indexOf('=')
        // A part with no '=' becomes a key with an empty value, and "a=b=c" gives key "a" with
        // value "b=c". associate lets a later duplicate key win.
        val k = if (eq < 0) part else part.substring(0, eq)
        val v = if (eq < 0) "" else part.substring(eq + 1)
        // URLDecoder turns '+' into a space and throws on a bad percent escape; that drops the
        // connection with no reply.
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun read(socket: Socket): Request? {
        // A client that stalls for 30 seconds makes the read throw, ending the request.
        socket.soTimeout = 30_000
        val input = socket.getInputStream().buffered()
        // A connection that sends nothing yields null, and handle writes no reply.
        val first = readLine(input) ?: return null
        val parts = first.split(*charArrayOf())
        if (parts.size < 2) return null
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: return null
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // Header names are lowercased so lookups ignore case; lines without a colon, or
            // starting with one, are skipped.
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        // A missing or non-numeric Content-Length means an empty body.
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val maxBytes = 25 * 1024 * 1024
        // A length over 25 MiB (26,214,400 bytes) or below zero skips reading the body and marks
        // the path, so handle answers 413.
        if (length < 0 || length > maxBytes) return Request(parts[0], "/too-large", emptyMap(), headers, ByteArray(0))
        val body = ByteArray(length)
        var read = 0
        // One read can return fewer bytes than asked, so it loops; an early end of stream drops
        // the request.
        while (read < length) {
            val got = input.read(body, read, length - read)
            if (got < 0) return null
            read += got
        }
        val uri = parts[1]
        val qAt = uri.indexOf('?')
        // Only the method is uppercased; path matching stays case-sensitive.
        val method = parts[0].uppercase()
        val path = if (qAt < 0) uri else uri.substring(0, qAt)
        val query = if (qAt < 0) emptyMap() else parseQuery(uri.substring(qAt + 1))
        return Request(method, path, query, headers, body)
    }

    private fun send(out: OutputStream, code: Int, type: String, body: ByteArray, cache: Boolean = false) {
        val status = when (code) { 200 -> ""; 400 -> "Bad Request"; 403 -> "Forbidden"; 404 -> "Not Found"; 413 -> "Payload Too Large"; else -> "Error" }
        // Each reply has a fixed Content-Length and Connection: close, so each connection carries
        // exactly one request.
        val head = "HTTP/1.1 $code $status\r\n" +
            "Content-Type: $type\r\n" +
            "Content-Length: " + body.size + "\r\n" +
            "Cache-Control: " + (if (cache) "max-age=86400" else "no-store") + "\r\n" +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray())
        out.write(body)
        out.flush()
    }

    private fun json(out: OutputStream, code: Int, o: Any) = send(out, code, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun sameKey(a: String?, b: String): Boolean =
        a != null && MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    /** An ISO yyyy-MM-dd date, or null for anything missing/invalid. */
    private fun dateOf(s: String?): LocalDate? =
        if (s.isNullOrBlank()) null else runCatching { LocalDate.parse(s) }.getOrNull()

    private fun handle(context: Context, socket: Socket) {
        val req = read(socket) ?: return
        val out = socket.getOutputStream()
        if (req.path == "/too-large") {
            json(out, 413, JSONObject().put("error", "too-large"))
            return
        }

        // The index page is served without the key.
        if (req.method == "GET" && (req.path == "/" || req.path == "/index.html")) {
            val html = context.assets.open("slides.html").use { it.readBytes() }
            send(out, 200, "text/html; charset=utf-8", html)
            return
        }

        // Everything else requires the key.
        val given = req.query[""] ?: req.headers["x-key"]
        // A missing or wrong key gets 403 for every route below.
        if (!sameKey(given, key(context))) {
            json(out, 403, JSONObject().put("error", "key"))
            return
        }

        val today = Clock.now().toLocalDate()
        when {
            req.method == "GET" && req.path == "/api/slides" -> {
                val arr = JSONArray()
                SlideStore.all(context).forEach { s ->
                    arr.put(
                        JSONObject()
                            .put("", s.id)
                            .put("kind", if (s.image) "image" else "text")
                            .put("text", s.text)
                            .put("added", s.added)
                            .put("until", s.until?.toString() ?: "")
                            .put("active", s.activeOn(today))
                    )
                }
                val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                val settings = SlidesSettings.load(prefs)
                json(
                    out,
                    200,
                    JSONObject()
                        .put("slides", arr)
                        .put("", settings.on)
                        .put("today", today.toString())
                )
            }

            req.method == "GET" && req.path.startsWith("/api/thumb/") -> {
                // Only letters and digits reach SlideStore.thumb, so "/api/thumb/ab.c/../d"
                // becomes the id "abcd".
                val id = req.path.removePrefix("/api/thumb/").filter { it.isLetterOrDigit() }
                val file = SlideStore.thumb(context, id)
                // A missing thumbnail gets 404 with an empty object.
                if (file.exists()) send(out, 200, "image/jpeg", file.readBytes(), cache = true)
                else json(out, 404, JSONObject())
            }

            req.method == "POST" && req.path == "/api/image" -> {
                val caption = req.query["caption"] ?: ""
                // A missing or unparsable date becomes null, which leaves the slide open-ended.
                val until = dateOf(req.query["until"])
                // The raw body is the image; runBlocking is needed because this is a plain pool
                // thread and the store call suspends.
                val slide = runBlocking { SlideStore.addImageBytes(context, req.body, caption, until) }
                if (slide == null) json(out, 400, JSONObject().put("error", "not-an-image"))
                else json(out, 200, JSONObject().put("", slide.id))
            }

            req.method == "POST" && req.path == "/api/text" -> {
                // An unparsable body and an empty text both end in the same 400 "empty" reply.
                val obj = runCatching { JSONObject(String(req.body)) }.getOrNull()
                val slide = obj?.let { SlideStore.addText(context, it.optString("text"), dateOf(it.optString("until"))) }
                if (slide == null) json(out, 400, JSONObject().put("error", "empty"))
                else json(out, 200, JSONObject().put("", slide.id))
            }

            req.method == "POST" && req.path == "/api/delete" -> {
                // A missing id is passed as an empty string, and a false result becomes 404.
                val ok = SlideStore.delete(context, req.query[""] ?: "")
                json(out, if (ok) 200 else 404, JSONObject())
            }

            req.method == "POST" && req.path == "/api/until" -> {
                // A missing or invalid until is passed as null.
                val ok = SlideStore.setUntil(context, req.query[""] ?: "", dateOf(req.query["until"]))
                json(out, if (ok) 200 else 404, JSONObject())
            }

            else -> json(out, 404, JSONObject().put("error", "not-found"))
        }
    }
}
