// Stand-in for the time device on the LAN (settings key "timeUrl", an ESP32 clock at /api/time).
package bh.prayerclocks

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** Serves /api/time on 127.0.0.1: this machine's clock plus [offsetMillis], as
 *  `{"ok":true,"unix_ms":…}`. Returns the port. */
fun startTimeDevice(offsetMillis: Long): Int {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/api/time") { ex ->
        val body = """{"ok":true,"unix_ms":${System.currentTimeMillis() + offsetMillis}}""".toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    server.start()
    return server.address.port
}
