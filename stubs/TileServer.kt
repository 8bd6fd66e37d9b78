// Stand-in for the OpenStreetMap tile server (tile.openstreetmap.org) that MosqueInfo's osmMap asks.
package bh.prayerclocks

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/** Serves /{z}/{x}/{y}.png on 127.0.0.1: a 256 px PNG drawn from z, x and y (a plain colour from
 *  the three numbers, crossed by light "streets" every 64 px, with a grey edge). Returns the port. */
fun startTileServer(): Int {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex ->
        val zxy = Regex("/(\\d+)/(\\d+)/(\\d+)\\.png").matchEntire(ex.requestURI.path)?.groupValues?.drop(1)?.map { it.toInt() }
        if (zxy == null) {
            ex.sendResponseHeaders(404, -1)
            ex.close()
            return@createContext
        }
        val (z, x, y) = zxy
        val ground = (0xFF shl 24) or ((190 + x * 37 % 50) shl 16) or ((200 + y * 53 % 50) shl 8) or (170 + z * 11 % 50)
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB)
        for (py in 0 until 256) for (px in 0 until 256) img.setRGB(px, py, when {
            px == 0 || py == 0 -> 0xFF9E9E9E.toInt()
            px % 64 in 30..33 || py % 64 in 30..33 -> 0xFFFFFFFF.toInt()
            else -> ground
        })
        val bytes = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        ex.responseHeaders.add("Content-Type", "image/png")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server.address.port
}
