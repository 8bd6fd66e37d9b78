package bh.prayerclocks

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import java.net.Inet4Address
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Every reading except uptime and cpuReadable is nullable, so any of them may be absent.
 */
data class DeviceStatus(
    val tempC: Float?,
    val cpuPercent: Int?,
    val memPercent: Int?,
    val storageFreePercent: Int?,
    val storageFreeGb: Float?,
    val uptimeSeconds: Long,
    val ip: String?,
    /** Whether the real CPU load could be read. */
    val cpuReadable: Boolean = true,
)

// Device monitoring: temperature, CPU, memory, storage, network address and uptime,
// read from the OS, /proc and /sys. Not every device exposes every value, so each
// reading is optional and only what was actually read is shown.

private val AMBER = Color(0xFFFFB300)
private val RED = Color(0xFFFF5252)

/**
 * Reads all device status fields. [prevCpu] is the CPU sample ([used, total]
 * jiffies) returned by the previous call, or null on the first call. CPU usage
 * can only be measured as the change between two samples. Returns the status
 * and the new sample to pass back next time.
 */
internal fun readDeviceStatus(
    context: Context,
    prevCpu: LongArray?
): Pair<DeviceStatus, LongArray?> {
    // Any failure, such as an unreadable file, no "cpu " line or fewer than four numbers, gives
    // null. That also marks the CPU as unreadable.
    val cpuSample = runCatching {
        val nums = File("/proc/stat").readLines()
            .first { it.startsWith("cpu ") }
            .split(Regex("\\s+"))
            .drop(1).mapNotNull { it.toLongOrNull() }
        // index 3 = idle, index 4 = iowait; count both as not busy
        val idle = nums[3] + (if (nums.size > 4) nums[4] else 0L)
        // Example: fields 100 0 50 800 50 give idle 850 and total 1000, so used is 150.
        val total = nums.sum()
        longArrayOf(total - idle, total) // used, total
    }.getOrNull()

    // Without a previous sample (first call) CPU usage can't be measured yet
    // and stays blank until the next refresh instead of reporting 0%.
    val cpuPercent = if (cpuSample != null && prevCpu != null) {
        val dTotal = cpuSample[1] - prevCpu[1]
        val dUsed = cpuSample[0] - prevCpu[0]
        // Example: dUsed 150 over dTotal 1000 gives 15. A dTotal of 0 or less (counters unchanged
        // or reset) yields null instead of dividing by zero.
        if (dTotal > 0) ((dUsed * 100.0) / dTotal).roundToInt().coerceIn(0, 100) else null
    } else null

    // Memory: live value from the ActivityManager.
    val memPercent = runCatching {
        val mi = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getMemoryInfo(mi)
        (((mi.totalMem - mi.availMem) * 100.0) / mi.totalMem).roundToInt()
    }.getOrNull()

    // Storage of /data, live value.
    val stat = runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull()

    // The first IPv4 address of the active network, via LinkProperties.
    val ip = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.getLinkProperties(cm.activeNetwork)?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { it is Inet4Address}
            ?.hostAddress
    }.getOrNull()

    val status = DeviceStatus(
        tempC = readTemperature(),
        cpuPercent = cpuPercent,
        memPercent = memPercent,
        storageFreePercent = stat?.let {
            ((it.availableBytes * 100.0) / it.totalBytes).roundToInt()
        },
        storageFreeGb = stat?.let { it.availableBytes / 1e9f },
        uptimeSeconds = SystemClock.elapsedRealtime() / 1000,
        ip = ip,
        cpuReadable = cpuSample != null
    )
    return status to cpuSample
}

/**
 * Finds the device's main temperature: reads all thermal zones in
 * /sys/class/thermal, keeps the zones whose type names a CPU/SoC sensor
 * (or all zones if none does) and returns the hottest of them in °C,
 * or null if nothing could be read.
 */
private fun readTemperature(): Float? = runCatching {
    val zones = File("/sys/class/thermal")
        .listFiles { f -> f.name.startsWith("thermal_zone") }
        ?: emptyArray()
    data class Zone(val type: String, val c: Float)
    val readings = zones.mapNotNull { zone ->
        val raw = runCatching { File(zone, "temp").readText().trim().toFloat() }
            .getOrNull() ?: return@mapNotNull null
        // The temp node is usually in millidegrees, some report plain °C:
        // normalize, and ignore values outside 5..130 °C.
        val c = if (raw > 1000f) raw / 1000f else raw
        if (c !in 5f..130f) return@mapNotNull null
        val type = runCatching {
            File(zone, "type").readText().trim().lowercase()
        }.getOrDefault("")
        Zone(type, c)
    }
    val cpuZones = readings.filter { z ->
        listOf("cpu", "soc", "tsens", "core", "big", "little").any { z.type.contains(it) }
    }
    // If no zone names a CPU/SoC sensor, the hottest of all readable zones is used.
    val pool = cpuZones.ifEmpty { readings }
    pool.maxOfOrNull { it.c }
}.getOrNull()

/**
 * Refreshes the device status every 10 seconds. Does nothing when [on] is
 * false (nothing runs in the background). CPU usage needs two reads,
 * so the first refresh has no CPU usage yet.
 */
@Composable
fun rememberDeviceStatus(on: Boolean): DeviceStatus? {
    val context = LocalContext.current
    var status by remember { mutableStateOf<DeviceStatus?>(null) }
    // Keyed on [on]: toggling it cancels the loop and starts a fresh one with prevCpu reset, so
    // CPU is blank again for one refresh. Turning it off leaves the last status in place rather
    // than clearing it.
    LaunchedEffect(on) {
        if (!on) return@LaunchedEffect
        var prevCpu: LongArray? = null
        while (true) {
            // The /proc and /sys reads block, so they run on the IO dispatcher. The returned
            // sample becomes the baseline for the next delta.
            val (s, cpu) = withContext(Dispatchers.IO) { readDeviceStatus(context, prevCpu) }
            prevCpu = cpu
            status = s
            delay(10_000)
        }
    }
    return status
}

private fun uptimeText(lang: Lang, seconds: Long): String {
    // Example: 90061 s is 1 d 1 h, and 3725 s is 1 h 2 m.
    val d = seconds / 86400
    val h = (seconds % 86400) / 3600
    val m = (seconds % 3600) / 60
    // The Arabic unit is separated by a space; the English unit is attached, as in "3h".
    fun p(v: Long, ar: String, en: String): String =
        localDigits(v.toString()) + if (lang == Lang.AR) " $ar" else en
    // Once days are shown, minutes are dropped.
    return if (d > 0) "${p(d, "ي", "d")} ${p(h, "س", "h")}"
    else "${p(h, "س", "h")} ${p(m, "د", "m")}"
}

// The readings shown by both the status line and the settings section, as
// (label, value, level); [full] adds a decimal to the temperature and the free GB.
// level: 0 = normal, 1 = warning, 2 = critical.
private fun readings(
    lang: Lang,
    status: DeviceStatus,
    full: Boolean
): List<Triple<String, String, Int>> = buildList {
    fun tr(ar: String, en: String) = if (lang == Lang.AR) ar else en
    tr("الحرارة", "Temp").let { label ->
        status.tempC?.let { t ->
            add(Triple(
                label,
                localDigits(if (full) "%.1f°".format(Locale.US, t) else "${t.roundToInt()}°"),
                when {
                    // Inclusive as well: 80 °C is already critical.
                    t >= 80f -> 2
                    t >= 70f -> 1
                    else -> 0
                }
            ))
        }
    }
    tr("المعالج", "CPU").let { label ->
        status.cpuPercent?.let { add(Triple(label, localDigits("$it%"), readingLevel(it, 80, 95))) }
    }
    tr("الذاكرة", "Memory").let { label ->
        status.memPercent?.let { add(Triple(label, localDigits("$it%"), readingLevel(it, 85, 95))) }
    }
    tr("المساحة المتاحة", "Free storage").let { label ->
        status.storageFreePercent?.let { pct ->
            val gb = if (full) status.storageFreeGb?.let { " (${localDigits("%.1f".format(Locale.US, it))} GB)" } ?: "" else ""
            add(Triple(label, localDigits("$pct%") + gb, when {
                // Lower values are worse here: 10% free or less is critical, and 20% or less is a
                // warning.
                pct <= 10 -> 2
                pct <= 20 -> 1
                else -> 0
            }))
        }
    }
    // Uptime is always present and never raises a warning.
    add(Triple(
        tr("يعمل منذ", "Up"),
        uptimeText(lang, status.uptimeSeconds),
        0
    ))
    // The address is added as read, without passing through localDigits.
    status.ip?.let { add(Triple(tr("عنوان الشبكة", "Address"), it, 0)) }
}

/**
 * Thresholds are inclusive: readingLevel(95, 80, 95) returns 2.
 */
private fun readingLevel(value: Int, warn: Int, danger: Int): Int = when {
    value >= danger -> 2
    value >= warn -> 1
    else -> 0
}

/** Text direction for a value: RTL if it contains Arabic characters, otherwise
 *  LTR, so digits and addresses keep their order inside an RTL row. */
private fun valueDirection(value: String): TextDirection =
    if (value.any { it in '\u0600'..'\u06FF' }) TextDirection.Rtl else TextDirection.Ltr

/**
 * The device status line: one row of readings, centered on a translucent
 * black band of the given height.
 */
@Composable
fun DeviceStatusLine(lang: Lang, status: DeviceStatus?, height: Dp, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Example: a 24 dp band gives 12 dp text, converted to sp.
    val sizeSp = with(density) { (height * 0.5f).toSp() }
    val arabicFont = LocalArabicFont.current
    Box(
        modifier.fillMaxWidth().height(height)
            .background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center
    ) {
        // The band keeps its height and background while nothing has been read yet.
        if (status == null) return@Box
        // Lay the row out right-to-left for Arabic, left-to-right otherwise.
        val direction = if (lang == Lang.AR) LayoutDirection.Rtl else LayoutDirection.Ltr
        // The row order follows [lang], not the surrounding layout direction.
        CompositionLocalProvider(LocalLayoutDirection provides direction) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(height * 0.45f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                readings(lang, status, full = false).forEach { (label, value, level) ->
                    val ok = Color.White.copy(alpha = 0.6f)
                    // Null for level 0, so the value falls back to near-opaque white.
                    val levelColor = when (level) { 2 -> RED; 1 -> AMBER; else -> null }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(height * 0.2f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The !! cannot fail: readings() only emits levels 0, 1 and 2, so any
                        // level above 0 maps to RED or AMBER.
                        Text(
                            label,
                            // level>0 gets the alert color itself; healthy (level 0) labels stay muted
                            color = if (level > 0) levelColor!! else ok,
                            fontSize = sizeSp,
                            fontFamily = arabicFont,
                            maxLines = 1,
                            style = TextStyle(shadow = TEXT_SHADOW)
                        )
                        Text(
                            value,
                            color = (levelColor ?: Color.White.copy(alpha = 0.9f)), fontSize = sizeSp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Clip, // clip rather than ellipsize
                            maxLines = 1,
                            style = TextStyle(shadow = TEXT_SHADOW, textDirection = valueDirection(value))
                        )
                    }
                }
            }
        }
    }
}

/**
 * The "Device information" settings section: a toggle for the status line,
 * then the full readings (label and value, one per line), refreshed every 10 s
 * while shown, and a note naming what this device doesn't let the app read.
 */
@Composable
fun DeviceInfoSection(lang: Lang, on: Boolean, onChange: (Boolean) -> Unit) {
    // Always polls while this section is composed, even when the status line is off. Leaving the
    // composition cancels the effect.
    val status = rememberDeviceStatus(true)
    Text(deviceInfoTr(lang, "معلومات الجهاز", "Device information"), Modifier.padding(top = 12.dp))
    CheckRow(deviceInfoTr(lang, "عرض شريط معلومات الجهاز أسفل الشاشة", "Show the device's status line at the bottom of the screen"), on) { onChange(!on) }
    if (status == null) {
        Text(deviceInfoTr(lang, "جارٍ القراءة…", "Reading…"), color = PANEL_DIM, fontSize = 15.sp)
        return
    }
    Column(Modifier.padding(start = 8.dp, top = 4.dp)) {
        readings(lang, status, full = true).forEach { (label, value, level) ->
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    label,
                    Modifier.width(150.dp),
                    color = PANEL_DIM, fontSize = 16.sp
                )
                Text(
                    value,
                    color = when (level) {
                        2 -> Color(0xFFB3261E)
                        1 -> Color(0xFFB26A00)
                        else -> PANEL_TEXT
                    },
                    fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    style = TextStyle(textDirection = valueDirection(value))
                )
            }
        }
    }
    // cpuReadable reflects whether the current /proc/stat sample was read, not whether a percent
    // exists yet. So the first refresh, which has no CPU percent, does not list CPU use as
    // missing.
    val missing = listOfNotNull(
        if (status.tempC == null) deviceInfoTr(lang, "الحرارة", "temperature") else null,
        if (!status.cpuReadable) deviceInfoTr(lang, "استخدام المعالج", "CPU use") else null
    )
    if (missing.isNotEmpty()) {
        Text(
            deviceInfoTr(lang, "لا يسمح هذا الجهاز للتطبيق بقراءة: ", "This device doesn't let the app read: ") +
                missing.joinToString(deviceInfoTr(lang, "، ", ", ")),
            Modifier.padding(top = 4.dp),
            color = PANEL_DIM, fontSize = 14.sp
        )
    }
}

private fun deviceInfoTr(lang: Lang, ar: String, en: String): String =
    if (lang == Lang.AR) ar else en
