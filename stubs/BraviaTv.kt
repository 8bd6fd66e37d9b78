// Stands in for a Sony BRAVIA TV's IP control (POST /sony/system, JSON calls with the X-Auth-PSK
// header), as Standby and SonyBravia call it: it checks the pre-shared key, answers getPowerStatus
// and setPowerStatus, and keeps the TV's power state.
package bh.prayerclocks

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class BraviaTv(private val key: String) {
    /** Whether the TV is on (else in standby). */
    @Volatile var on = true

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Starts answering; returns the port. */
    fun start(): Int {
        server.createContext("/sony/system", ::answer)
        server.start()
        return server.address.port
    }

    private fun answer(ex: HttpExchange) {
        val call = JSONObject(ex.requestBody.bufferedReader().use { it.readText() })
        val (code, reply) = when {
            ex.requestHeaders.getFirst("X-Auth-PSK") != key -> 403 to error(403, "Forbidden")
            call.optString("method") == "getPowerStatus" ->
                200 to JSONObject().put("result", JSONArray().put(JSONObject().put("status", if (on) "active" else "standby")))
            call.optString("method") == "setPowerStatus" -> {
                on = call.getJSONArray("params").getJSONObject(0).getBoolean("status")
                200 to JSONObject().put("result", JSONArray())
            }
            else -> 200 to error(12, "No Such Method")
        }
        val bytes = reply.put("id", call.opt("id")).toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(code: Int, message: String) = JSONObject().put("error", JSONArray().put(code).put(message))
}
