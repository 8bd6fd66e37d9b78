/*
 * Fetches outdoor weather and polls an indoor sensor as JSON, and turns both into display text and
 * gauges. The composable rememberReadings runs two loops, one per source, that call getJson
 * through fetchWeather or parseSensor on the IO dispatcher. It merges their results with the
 * settings and the WeatherDebug overrides into one Readings value. That value is then read by
 * WeatherGauges and readingsLine. WeatherSettingsSection edits the same WeatherSettings and hands
 * each change back through onChange.
 */
package bh.prayerclocks

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.roundToInt

/** Outdoor weather from Open-Meteo; indoor readings from the sensor at a
 *  configurable URL. */

internal const val SENSOR_REFRESH_SECONDS = 10
internal const val WEATHER_REFRESH_MINUTES = 10

internal const val DEFAULT_SENSOR_URL = "http://192.168.4.1/api/sensor"

// Fallback position when no location is known (Manama).
private const val MANAMA_LAT = 26.2235
private const val MANAMA_LON = 50.5876

/**
 * Any failure, such as a malformed URL, a timeout, an HTTP error status on reading the stream or a
 * body that isn't a JSON object, is logged and gives null. The connection is disconnected in every
 * case.
 */
private fun getJson(url: String, timeoutMs: Int): JSONObject? = runCatching {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeoutMs
        readTimeout = timeoutMs
    }
    try {
        JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    } finally {
        conn.disconnect()
    }
}.onFailure { Log.w("PrayerClocks", "Could not read $url: $it") }.getOrNull()

internal fun fetchWeather(lat: Double, lon: Double): Outdoor? {
    // A system property can replace the base address. The query asks for four current fields, and
    // timezone=auto lets the service pick the zone from the coordinates.
    val url = System.getProperty("bh.prayerclocks.weather", "https://api.open-meteo.com/v1/forecast") +
        "?latitude=$lat&longitude=$lon" +
        "&current=temperature_2m,relative_humidity_2m,weather_code,is_day" +
        "&timezone=auto"
    // A missing or non-object "current" block gives null, the same as a failed request.
    val current = getJson(url, 8000)?.optJSONObject("current") ?: return null
    return parseCurrent(current)
}

/** Open-Meteo's `current` block. Temperature must be present; humidity and
 *  the weather code are optional. */
internal fun parseCurrent(current: JSONObject): Outdoor? {
    // optDouble falls back to NaN for a missing, null or non-numeric value, so NaN marks "absent"
    // here.
    val temperature = current.optDouble("temperature_2m", Double.NaN)
    if (temperature.isNaN()) return null
    val humidity = current.optDouble("relative_humidity_2m", Double.NaN)
    return Outdoor(
        temperature = temperature.toFloat(),
        humidity = if (humidity.isNaN()) null else humidity.toFloat(),
        code = current.optInt("weather_code", -1).takeIf { it >= 0 },
        day = current.optInt("is_day", 1) != 0,
    )
}

/**
 * Keys are tried in the order given, and the first one with a numeric value wins. For example,
 * {"temperature_c": 21, "temperature": "x"} gives 21.0.
 */
private fun JSONObject.firstValue(vararg keys: String): Double? {
    for (key in keys) {
        val value = optDouble(key, Double.NaN)
        if (!value.isNaN()) return value
    }
    return null
}

/** Reads the sensor's JSON, accepting several key names for each value. */
internal fun parseSensor(json: JSONObject): Pair<Float, Float>? {
    // Both values are required, so a body that has a temperature but no humidity under any of the
    // accepted names yields null.
    val temperature = json.firstValue("temperature", "temperature_c", "indoor_temperature_c")
        ?: return null
    val humidity = json.firstValue("humidity", "humidity_pct", "indoor_humidity_pct",
        "indoor_humidity_percent") ?: return null
    return Pair(temperature.toFloat(), humidity.toFloat())
}

/** Sensor values older than this are treated as gone. */
internal const val SENSOR_STALE_SECONDS = 60

@Composable
fun rememberReadings(settings: WeatherSettings, lat: Double?, lon: Double?): Readings {
    // All four states are remembered across recompositions. Writing now on each sensor poll forces
    // a recomposition, so the staleness test below is re-evaluated even when no new reading
    // arrives.
    val outdoor = remember { mutableStateOf<Outdoor?>(null) }
    val indoor = remember { mutableStateOf<Pair<Float, Float>?>(null) }
    val indoorAt = remember { mutableStateOf(0L) }
    val now = remember { mutableStateOf(System.currentTimeMillis()) }

    // Outdoor: refreshed as the position settles, or every ten minutes anyway.
    LaunchedEffect(settings.weather, lat, lon) {
        // Clearing the value on a change of setting or position keeps readings for an old location
        // off screen. Later, a failed fetch leaves the last good value in place.
        outdoor.value = null
        while (settings.weather) {
            withContext(Dispatchers.IO) {
                fetchWeather(lat ?: MANAMA_LAT, lon ?: MANAMA_LON)
            }?.let { outdoor.value = it }
            // This waits 600,000 ms between fetches. The loop ends when the effect is cancelled by
            // a change of key.
            delay((WEATHER_REFRESH_MINUTES * 60_000).toLong())
        }
    }

    // Indoor: polled from the sensor URL while enabled.
    LaunchedEffect(settings.sensor, settings.sensorUrl) {
        // Changing the URL or toggling the sensor drops the previous reading before polling starts
        // again.
        indoor.value = null
        while (settings.sensor) {
            withContext(Dispatchers.IO) {
                getJson(settings.sensorUrl, 3000)?.let(::parseSensor)
            }?.let {
                indoor.value = it
                indoorAt.value = System.currentTimeMillis()
            }
            // This runs whether or not the poll succeeded, so the age of the last good reading
            // keeps growing while the sensor fails.
            now.value = System.currentTimeMillis()
            delay((SENSOR_REFRESH_SECONDS * 1000).toLong())
        }
    }

    // The check is strict. A reading stamped at 0 ms still shows at now = 50,000 and is hidden at
    // now = 60,000, so about six failed 10-second polls in a row hide it.
    val sensor = indoor.value?.takeIf { now.value - indoorAt.value < SENSOR_STALE_SECONDS * 1000L }
    val out = outdoor.value.takeIf { settings.weather }

    // A simulated scene overrides the real one.
    val sky = Sky.of(WeatherDebug.code ?: out?.code)
    // With no outdoor data, day defaults to true unless the debug night flag is set.
    val day = if (WeatherDebug.night) false else out?.day ?: true

    return Readings(
        outdoorC = out?.temperature,
        outdoorHumidity = out?.humidity,
        indoorC = sensor?.first.takeIf { settings.sensor },
        indoorHumidity = sensor?.second.takeIf { settings.sensor },
        sky = sky,
        day = day,
    )
}

@Composable
fun WeatherSettingsSection(lang: Lang, s: WeatherSettings, onChange: (WeatherSettings) -> Unit) {
    Text(
        text = Texts.weatherLabel(lang),
        modifier = Modifier.padding(top = 12.dp),
    )
    // Each control sends back a full copy of the settings. The caller must store it for the
    // checkbox state to change.
    CheckRow(Texts.weatherOn(lang), s.weather) {
        onChange(s.copy(weather = !s.weather))
    }
    CheckRow(Texts.sensorOn(lang), s.sensor) {
        onChange(s.copy(sensor = !s.sensor))
    }
    if (s.sensor) {
        // The URL field appears only while the sensor is enabled. Surrounding whitespace is
        // trimmed on commit, before it becomes the polling URL.
        EditableText(
            label = Texts.sensorUrl(lang),
            value = s.sensorUrl,
            latin = true,
            onCommit = { value ->
                onChange(s.copy(sensorUrl = value.trim()))
            },
        )
    }
}

/**
 * The value is rounded to a whole number, so 21.5 becomes "22°".
 */
private fun degrees(v: Float?): String = v?.let {
    // A null value shows "--".
    localDigits("${it.roundToInt()}°")
} ?: "--"

private fun percent(v: Float?): String = v?.let {
    localDigits("${it.roundToInt()}%")
} ?: "--"

/**
 * Locale.US keeps the decimal point as "." before localDigits runs. For example, 21.46 formats as
 * "21.5°".
 */
private fun tenths(v: Float?): String = v?.let {
    localDigits(String.format(Locale.US, "%.1f°", it))
} ?: "--"

/** Wraps a reading in left-to-right isolates so it keeps its order in
 *  Arabic text. */
private fun ltr(s: String): String = "\u2066$s\u2069"

/** Up to two gauges — outdoor and indoor, each a temperature with its
 *  humidity. */
@Composable
fun WeatherGauges(lang: Lang, settings: WeatherSettings, r: Readings, height: Dp) {
    val arabicFont = LocalArabicFont.current
    val density = LocalDensity.current
    // Dp is converted with the density's toSp, so text sizes follow the gauge height.
    val sp: (Dp) -> TextUnit = { with(density) { it.toSp() } }

    // One gauge: the icon beside the dial, the number below, then the caption.
    val item: @Composable (Float?, WeatherGaugeKind, String, String, Sky?) -> Unit =
        { value, kind, text, caption, sky ->
            Layout(
                content = {
                    WeatherGauge(
                        value = value,
                        kind = kind,
                        modifier = Modifier.height(height * 0.68f),
                    )
                    Text(
                        text = text,
                        color = Color.White,
                        fontSize = sp(height * 0.13f),
                        fontWeight = FontWeight.Bold,
                        style = TextStyle(
                            shadow = TEXT_SHADOW,
                            textDirection = TextDirection.Ltr,
                        ),
                    )
                    // Shrinks to fit so long captions stay on one line.
                    BasicText(
                        text = caption,
                        style = TextStyle(
                            color = Color(0xFFBFBFBF),
                            fontFamily = arabicFont,
                            shadow = TEXT_SHADOW,
                            textAlign = TextAlign.Center,
                        ),
                        softWrap = false,
                        maxLines = 1,
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = sp(height * 0.045f),
                            maxFontSize = sp(height * 0.09f),
                            stepSize = 0.5.sp,
                        ),
                    )
                    if (sky != null) {
                        WeatherIcon(sky, r.day, lang, Modifier.width(height * 0.36f))
                    }
                },
            ) { parts, _ ->
                val gauge = parts[0].measure(Constraints())
                val numberText = parts[1].measure(Constraints())
                val iconPlaceable = parts.getOrNull(3)?.measure(Constraints())
                val gap = (height * 0.03f).roundToPx()
                // Worked example: gauge 100 px, icon 50 px, gap 3 px gives a reading width of 153.
                // With a 200 px number the width is 200, so readingLeft is (200 - 153) / 2 = 23.
                val reading = gauge.width + (iconPlaceable?.let { it.width + gap } ?: 0)
                val width = maxOf(reading, numberText.width)
                val captionText = parts[2].measure(Constraints(maxWidth = width))
                // The height stacks gauge, number and caption. The icon sits beside the gauge and
                // adds no height.
                layout(width, gauge.height + numberText.height + captionText.height) {
                    val readingLeft = (width - reading) / 2
                    // The icon sits a little lower, beside the gauge.
                    iconPlaceable?.place(readingLeft, (gauge.height * 0.12f).toInt())
                    gauge.place(readingLeft + (iconPlaceable?.let { it.width + gap } ?: 0), 0)
                    numberText.placeRelative((width - numberText.width) / 2, gauge.height)
                    captionText.placeRelative((width - captionText.width) / 2, gauge.height + numberText.height)
                }
            }
        }

    // Bottom alignment lines up the captions when the two gauges differ in height.
    Row(
        horizontalArrangement = Arrangement.spacedBy(height * 0.12f),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Only the outdoor gauge passes a sky for its icon, and humidity is appended only when
        // present.
        if (settings.weather) item(
            r.outdoorC,
            WeatherGaugeKind.Temperature,
            degrees(r.outdoorC) +
                (r.outdoorHumidity?.let { " · ${percent(it)}" } ?: ""),
            Texts.outdoorGauge(lang),
            r.sky,
        )
        // The indoor gauge passes no sky, so its layout has no icon and its width is the wider of
        // the gauge and the number.
        if (settings.sensor) item(
            r.indoorC,
            WeatherGaugeKind.Temperature,
            degrees(r.indoorC) +
                (r.indoorHumidity?.let { " · ${percent(it)}" } ?: ""),
            Texts.indoorGauge(lang),
            null,
        )
    }
}

/** The readings as text, one per line. */
fun readingsLine(lang: Lang, settings: WeatherSettings, r: Readings): String = buildList {
    // The outdoor line holds only the temperature. A null value prints as "--" inside the isolate.
    if (settings.weather) add(ltr(tenths(r.outdoorC)))
    if (settings.sensor) {
        // The label is chosen by language alone. The humidity label comes from Texts.
        val temp = if (lang == Lang.AR) "\u0627\u0644\u062d\u0631\u0627\u0631\u0629" else "Temperature"
        // The two spaces separate the label from the isolated value, which keeps the digits in
        // order in Arabic lines.
        add("$temp  ${ltr(tenths(r.indoorC))}")
        add("${Texts.humidity(lang)}  ${ltr(percent(r.indoorHumidity))}")
    }
}.joinToString("\n")
