// Stand-in for the indoor sensor on the LAN (settings key "sensorUrl", an ESP32 at /api/sensor).
package bh.prayerclocks

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** Serves /api/sensor on 127.0.0.1: the readings in [readings] (`name=value` lines, e.g.
 *  `temperature=24.5`), read on each request, as one JSON object. Returns the port. */
fun startSensorDevice(readings: File): Int {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/api/sensor") { ex ->
        val body = readings.readLines().filter { '=' in it }
            .joinToString(",", "{", "}") { "\"${it.substringBefore('=').trim()}\":${it.substringAfter('=').trim()}" }
            .toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    server.start()
    return server.address.port
}
