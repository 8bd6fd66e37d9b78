// Stand-in for the weather service (Open-Meteo's /v1/forecast) that Weather.kt's fetchWeather asks.
package bh.prayerclocks

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/** Serves /v1/forecast on 127.0.0.1 from [readings], a CSV file read on each request: its header
 *  names `latitude`, `longitude` and the `current` fields, each row is one place. A request gets
 *  the row nearest its latitude and longitude, with the fields its `current=` list names.
 *  Returns the port. */
fun startWeatherService(readings: File): Int {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/v1/forecast") { ex ->
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val lines = readings.readLines().filter { it.isNotBlank() }
        val header = lines.first().split(',').map { it.trim() }
        val rows = lines.drop(1).map { line -> header.zip(line.split(',').map { it.trim() }).toMap() }
        val lat = query["latitude"]?.toDoubleOrNull()
        val lon = query["longitude"]?.toDoubleOrNull()
        val row = if (lat == null || lon == null) null else rows.minByOrNull {
            val dLat = it.getValue("latitude").toDouble() - lat
            val dLon = it.getValue("longitude").toDouble() - lon
            dLat * dLat + dLon * dLon
        }
        val (status, body) = if (row == null) 400 to """{"error":true,"reason":"latitude and longitude needed"}"""
        else 200 to query["current"].orEmpty().split(',').mapNotNull { f -> row[f]?.let { "\"$f\":$it" } }
            .joinToString(",", """{"latitude":${row["latitude"]},"longitude":${row["longitude"]},"current":{""", "}}")
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server.address.port
}
