package bh.prayerclocks

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** A BRAVIA TV's IP control: JSON calls to http://<ip>/sony/system with the pre-shared key. */
object SonyBravia {
    /** "ok-supported" when the TV answers with this key, else "no-connection", "key" or the
     *  TV's own error code. */
    suspend fun check(ip: String, key: String): String =
        withContext(Dispatchers.IO) { call(ip, key, "getPowerStatus", JSONArray()) ?: "ok-supported" }

    /** Null when the TV switched, else the same codes as [check]. */
    fun setPower(ip: String, key: String, on: Boolean): String? =
        call(ip, key, "setPowerStatus", JSONArray().put(JSONObject().put("status", on)))

    private fun call(ip: String, key: String, method: String, params: JSONArray): String? = try {
        val c = URL("http://${ip.trim()}/sony/system").openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 5000
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("X-Auth-PSK", key)
        try {
            c.outputStream.use {
                it.write(JSONObject().put("method", method).put("id", 1).put("params", params).put("version", "1.0")
                    .toString().toByteArray())
            }
            val code = c.responseCode
            val error = if (code == 200) JSONObject(c.inputStream.bufferedReader().use { it.readText() }).optJSONArray("error") else null
            when {
                code == 401 || code == 403 || error?.optInt(0) == 403 -> "key"
                code != 200 -> "http-$code"
                error != null -> "${error.optInt(0)}"
                else -> null
            }
        } finally {
            c.disconnect()
        }
    } catch (e: IOException) {
        "no-connection"
    }
}
