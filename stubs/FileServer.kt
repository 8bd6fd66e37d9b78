// Stands in for picture and video addresses on the internet (the wallpaper's download from an
// address): a plain static file server on 127.0.0.1 that serves the files of one folder by name.
package bh.prayerclocks

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** Serves the files in [dir] at /<name>; returns the port. */
fun startFileServer(dir: File): Int {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex -> serve(ex, File(dir, ex.requestURI.path.removePrefix("/"))) }
    server.start()
    return server.address.port
}

/** Answers [ex] with [file], or 404 when there is none. */
internal fun serve(ex: HttpExchange, file: File?) {
    if (file?.isFile != true) {
        ex.sendResponseHeaders(404, -1)
    } else {
        ex.sendResponseHeaders(200, file.length())
        // A client may hang up once it has the length.
        runCatching { ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } } }
    }
    ex.close()
}
