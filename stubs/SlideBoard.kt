// Stands in for the online slide board (OnlineSlides.SITE): serves each mosque's board as
// data/<mosque>/slides.json and its pictures as data/<mosque>/<id>.jpg and <id>-t.jpg, from the
// folder it is given (one sub-folder per mosque); anything else, an unknown mosque among them, is 404.
package bh.prayerclocks

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class SlideBoard(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Starts answering; returns the port. */
    fun start(): Int {
        server.createContext("/data/") { ex ->
            // /data/<mosque>/<file>; the query (a cache-buster) is ignored.
            val parts = ex.requestURI.path.removePrefix("/data/").split("/")
            val file = if (parts.size == 2 && parts.none { it.isEmpty() || it == ".." }) File(root, parts.joinToString("/")) else null
            ex.responseHeaders.set("Content-Type", if (parts.last().endsWith(".json")) "application/json" else "image/jpeg")
            serve(ex, file)
        }
        server.start()
        return server.address.port
    }
}
