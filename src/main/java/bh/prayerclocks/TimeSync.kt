package bh.prayerclocks

import android.os.SystemClock
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.Locale

// LAN time sync. The configured endpoint is polled with GET and its reply is
// parsed for a service time. The reply is assumed to have happened at the
// midpoint of one request's round trip, so the offset is
// serviceUnixTime + rtt/2 - tabletWallClock. The best (lowest-RTT) of a few
// samples per round is kept and applied to Clock.offsetMillis directly.
// Best-effort: an unreachable endpoint leaves the offset unchanged and the UI
// says so. The endpoint URL is user-editable.

const val DEFAULT_TIME_URL = "http://192.168.4.1/api/time"
const val TIME_TIMEOUT_MS = 3000          // connect and read timeout
const val TIME_SYNC_SECONDS = 60          // resync every minute
const val TIME_SAMPLES = 3                // samples per round; the lowest-RTT one is used

fun parseServiceTime(json: JSONObject): Long? {
    // An "ok" field that is present and false rejects the reply; a reply without "ok" is still
    // parsed.
    if (json.has("ok") && !json.optBoolean("ok")) return null
    // Prefer unix_ms; treat a missing or pre-2020 value as absent and fall
    // through to iso.
    json.optDouble("unix_ms", Double.NaN)
        .takeIf { !it.isNaN() && it > 1_577_836_800_000 }?.let { return it.toLong() }
    // Then iso (an offset suffix is honoured; a naive one is assumed Bahrain time).
    json.optString("iso").takeIf { it.isNotEmpty() }?.let { iso ->
        runCatching { return OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
        // Each runCatching returns on success, so a string that parses neither way falls through
        // to the field set.
        runCatching { return LocalDateTime.parse(iso).atZone(BAHRAIN).toInstant().toEpochMilli() }
    }
    // Finally the plain field set, anchored in Bahrain time like the schedule.
    val f = listOf("year", "month", "day", "hour", "minute", "second")
        .map { json.optInt(it, -1) }
    // optInt gives -1 for any missing field, so one absent field rejects the whole set.
    if (f.any { it < 0 }) return null
    // Out-of-range fields such as month 13 throw inside LocalDateTime.of and yield null.
    return runCatching {
        LocalDateTime.of(f[0], f[1], f[2], f[3], f[4], f[5])
            .atZone(BAHRAIN).toInstant().toEpochMilli()
    }.getOrNull()
}

// One timed GET, returning (offset, rttMs), or null on any failure. The round
// trip is timed with elapsedRealtime (monotonic, immune to wall-clock steps).
private fun sample(url: String): Pair<Long, Long>? = try {
    // Cache-busting query parameter so every request reaches the service.
    val sep = if (url.contains('?')) '&' else '?'
    val conn = URL(url + sep + "_=" + System.currentTimeMillis())
        .openConnection() as HttpURLConnection
    conn.connectTimeout = TIME_TIMEOUT_MS
    conn.readTimeout = TIME_TIMEOUT_MS
    conn.useCaches = false
    try {
        // The timer starts before inputStream opens the connection, so rtt covers connect plus
        // read. Example: service 1000, rtt 40, wallNow 1030 gives offset 1000 + 20 - 1030 = -10.
        val t0 = SystemClock.elapsedRealtime()
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val rtt = SystemClock.elapsedRealtime() - t0
        val wallNow = System.currentTimeMillis()
        // Malformed JSON throws and the outer catch turns it into null; finally still disconnects.
        val serviceMs = parseServiceTime(JSONObject(body)) ?: return null
        (serviceMs + rtt / 2 - wallNow) to rtt
    } finally { conn.disconnect() }
} catch (e: Throwable) { null }

// Poll until the coroutine scope is cancelled.
suspend fun runTimeSync(settings: TimeSyncSettings) {
    // Off = no offset at all (the clock keeps the tablet's own time).
    if (!settings.on) {
        // Clears any offset left from an earlier enabled run.
        Clock.offsetMillis = 0L
        return
    }
    while (true) {
        val results = mutableListOf<Pair<Long, Long>>()   // (offset, rtt)
        repeat(TIME_SAMPLES) {
            withContext(Dispatchers.IO) { sample(settings.url) }?.let { results.add(it) }
            // The gap also follows the last sample, adding 240 ms per round.
            delay(80)                                  // short gap between samples
        }
        // Null only when every sample failed.
        val best = results.minByOrNull { it.second }   // NTP min-RTT filter
        if (best != null) {
            Clock.offsetMillis = best.first
            TimeSyncStatus.lastSync = System.currentTimeMillis()
            TimeSyncStatus.latencyMs = best.second
            TimeSyncStatus.lastError = null
        } else {
            // The offset and lastSync keep their last good values.
            TimeSyncStatus.lastError = "no reply"
        }
        // The real period is 60 s plus the time the samples took.
        delay(TIME_SYNC_SECONDS * 1000L)
    }
}

@Composable
fun TimeSyncSection(lang: Lang, s: TimeSyncSettings, onChange: (TimeSyncSettings) -> Unit) {
    Text(Texts.timeSyncLabel(lang), modifier = Modifier.padding(top = 12.dp))
    CheckRow(Texts.timeSyncOn(lang), s.on) { onChange(s.copy(on = !s.on)) }
    if (s.on) {
        EditableText(Texts.timeSyncUrl(lang), s.url, true) { v ->
            onChange(s.copy(url = v.trim()))
        }
        // lastSync is nonzero only after at least one successful round.
        val status = if (TimeSyncStatus.lastSync > 0) {
            val t = Instant.ofEpochMilli(TimeSyncStatus.lastSync).atZone(BAHRAIN).toLocalTime()
            val clock = "%d:%02d".format(Locale.US, t.hour, t.minute)
            // Only the size is shown: -1240 ms shows as "1.2".
            val offSec = Math.abs(Clock.offsetMillis) / 1000.0
            Texts.timeSyncDone(lang, clock, "%.1f".format(Locale.US, offSec),
                TimeSyncStatus.lastError != null)   // keep last-good, note the miss
        } else if (TimeSyncStatus.lastError != null) Texts.timeSyncFailed(lang)
        else Texts.timeSyncWaiting(lang)
        Text(status.localDigits(), color = Color.Gray, fontSize = 14.sp,
            modifier = Modifier.padding(start = 40.dp))
    }
}
