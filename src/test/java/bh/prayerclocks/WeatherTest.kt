/*
 * Checks outdoor weather, the indoor sensor and the status line. The first test starts a local
 * weather service that reads a CSV and a sensor device that reads key=value lines. It turns all
 * three on in the panel and expects their values on the board. The other tests call parseCurrent,
 * parseSensor and Sky.of directly, to pin down which reply fields are used and how weather codes
 * map to skies.
 */
package bh.prayerclocks

import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun weatherSensorAndDeviceStatusTurnedOnInThePanelReachTheBoard() {
        // Two rows at different coordinates; the board must show 34° · 55%, which is the first row
        // with 33.6 rounded, not the second row's 20 and 90.
        val weather = File.createTempFile("weather", ".csv").apply {
            writeText("latitude,longitude,temperature_2m,relative_humidity_2m,weather_code,is_day\n" +
                "26.2285,50.586,33.6,55,3,1\n26.13,50.555,20.0,90,61,1\n")
        }
        // 22.4 °C and 47 % are expected on the board as "22° · 47%".
        val sensor = File.createTempFile("sensor", ".txt").apply { writeText("temperature=22.4\nhumidity=47\n") }
        // Points the weather address at the local service before the board launches.
        System.setProperty("bh.prayerclocks.weather", "http://127.0.0.1:${startWeatherService(weather)}/v1/forecast")
        val scenario = launchAt(LocalDateTime.of(2026, 3, 10, 9, 30), "lang" to "en",
            "sensorUrl" to "http://127.0.0.1:${startSensorDevice(sensor)}/api/sensor")
        // Tapping the centre opens the panel.
        compose.onRoot().performTouchInput { click(center) }
        compose.onNodeWithText("Weather & sensor").performClick()
        // Each switch is scrolled into view first, because the section is taller than the screen.
        compose.onNodeWithText(Texts.weatherOn(Lang.EN)).performScrollTo().performClick()
        compose.onNodeWithText(Texts.sensorOn(Lang.EN)).performScrollTo().performClick()
        compose.onNodeWithText("Show the device's status line at the bottom of the screen").performScrollTo().performClick()
        // Back closes the panel, so that the board itself can be checked.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Waits up to 10 s for both readings and the status line to show.
        compose.waitUntil(10_000) { compose.shows("34° · 55%") && compose.shows("22° · 47%") && compose.shows("Up") }
        // The status line must lie in the lowest tenth of the screen.
        assertTrue(compose.onNodeWithText("Up").getBoundsInRoot().bottom > compose.onRoot().getBoundsInRoot().bottom * 0.9f)
    }

    @Test fun weatherAndSensorRepliesParse() {
        // is_day 0 becomes false, and humidity and the weather code are taken as given.
        assertEquals(Outdoor(31.4f, 58f, 61, false), parseCurrent(JSONObject(
            """{"temperature_2m":31.4,"relative_humidity_2m":58,"weather_code":61,"is_day":0}""")))
        // Only temperature is needed: humidity and the code become null, and a missing is_day
        // counts as day.
        assertEquals(Outdoor(20f, null, null, true), parseCurrent(JSONObject("""{"temperature_2m":20}""")))
        // Without a temperature there is no reading at all.
        assertNull(parseCurrent(JSONObject("""{"relative_humidity_2m":58,"weather_code":1}""")))
        // The keys temperature_c and indoor_humidity_pct are read as well.
        assertEquals(22.5f to 40f, parseSensor(JSONObject("""{"temperature_c":22.5,"indoor_humidity_pct":40}""")))
        // "temperature" is used before "temperature_c" when both are present.
        assertEquals(21f to 50f, parseSensor(JSONObject("""{"temperature":21,"temperature_c":30,"humidity":50}""")))
        // Temperature and humidity are both required; either one alone gives null.
        assertNull(parseSensor(JSONObject("""{"temperature":21}""")))
        assertNull(parseSensor(JSONObject("""{"humidity":50}""")))
    }

    @Test fun skyFollowsTheWeatherCode() {
        // The codes at both ends of each group, for example 51 and 57 for drizzle, map to the same
        // sky.
        val skies = mapOf(0 to Sky.CLEAR, 1 to Sky.CLEAR, 2 to Sky.PARTLY, 3 to Sky.CLOUDY, 45 to Sky.FOG,
            48 to Sky.FOG, 51 to Sky.DRIZZLE, 57 to Sky.DRIZZLE, 61 to Sky.RAIN, 67 to Sky.RAIN, 80 to Sky.RAIN,
            82 to Sky.RAIN, 71 to Sky.SNOW, 77 to Sky.SNOW, 85 to Sky.SNOW, 86 to Sky.SNOW, 95 to Sky.THUNDER,
            99 to Sky.THUNDER)
        for ((code, sky) in skies) assertEquals("$code", sky, Sky.of(code))
        // A null code and codes just outside the groups (4, 50, 58, 68, 83, 100) map to no sky.
        for (code in listOf(null, 4, 50, 58, 68, 83, 100)) assertNull("$code", Sky.of(code))
    }
}
