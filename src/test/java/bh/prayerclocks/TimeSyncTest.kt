/*
 * Checks the board's time sync against a local time device on loopback. A device clock 90 s ahead
 * should move the shared Clock offset by that much and the panel should report it; a closed port
 * should leave the offset at zero and show "not reachable". parseServiceTime is also called
 * directly to pin down which reply field wins. Tests that open the board do so through
 * openTimeSync, and closeBoard runs after every test, because Clock.offsetMillis is shared by all
 * tests in the run.
 */
package bh.prayerclocks

import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeSyncTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Kept so that closeBoard can close it; it stays null in a test that never launches the board,
     * such as the parsing test.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** The board's sync would go on moving the shared clock in later tests: close it. */
    @After fun closeBoard() {
        scenario?.close()
        // Zeroed only after the scenario is closed, so that a sync still running on the closing
        // board has no later chance to set the offset again.
        Clock.offsetMillis = 0
    }

    private fun openTimeSync(timeUrl: String) {
        // Tapping the board's centre brings up the panel; its "Weather & sensor" section is where
        // the sync status is shown.
        scenario = launchAt(LocalDateTime.of(2026, 3, 10, 9, 30), "lang" to "en", "timeSync" to true, "timeUrl" to timeUrl)
        compose.onRoot().performTouchInput { click(center) }
        compose.onNodeWithText("Weather & sensor").performClick()
    }

    @Test fun syncMovesTheClockByTheDevicesOffset() {
        openTimeSync("http://127.0.0.1:${startTimeDevice(90_000)}/api/time")
        // Allows up to 1 s of slack around 90 000 ms, since the measured offset includes the
        // request's own travel time.
        compose.waitUntil(10_000) { abs(Clock.offsetMillis - 90_000) < 1000 }
        // Locale.US keeps the decimal point a "." whatever the default locale is; an offset of 90
        // 012 ms becomes "90.0".
        val seconds = "%.1f".format(Locale.US, Clock.offsetMillis / 1000.0)
        compose.waitUntil(5_000) { compose.shows(", $seconds s from the device clock", part = true) }
    }

    @Test fun anUnreachableDeviceIsReportedAsAMiss() {
        // Binding port 0 takes a free loopback port, and `use` closes it again, which leaves a
        // port that nothing listens on.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        openTimeSync("http://127.0.0.1:$closed/api/time")
        compose.waitUntil(10_000) { compose.shows("not reachable", part = true) }
        assertEquals(0L, Clock.offsetMillis)
    }

    @Test fun serviceTimeIsReadFromUnixMsThenIsoThenFields() {
        // This is 06:30 UTC in epoch milliseconds; the naive 09:30 values below must equal it, so
        // local fields are read three hours ahead of UTC here.
        val at = LocalDateTime.of(2026, 3, 10, 6, 30).toEpochSecond(ZoneOffset.UTC) * 1000
        val fields = """"year":2026,"month":3,"day":10,"hour":9,"minute":30,"second":0"""
        fun read(json: String) = parseServiceTime(JSONObject("{$json}"))
        // When unix_ms is present it wins over a wrong iso string and over the fields.
        assertEquals(at, read(""""unix_ms":$at,"iso":"2000-01-01T00:00:00Z",$fields"""))
        // A unix_ms of 1000 is passed over, and the iso string with its Z offset is used instead.
        assertEquals(at, read(""""unix_ms":1000,"iso":"2026-03-10T06:30:00Z",$fields"""))
        // An iso string without an offset is read as local time, and the stray year field is not
        // consulted.
        assertEquals(at, read(""""iso":"2026-03-10T09:30:00","year":2000"""))
        // An iso string that can't be parsed falls through to the separate fields.
        assertEquals(at, read(""""iso":"yesterday",$fields"""))
        assertEquals(at, read(""""ok":true,$fields"""))
        // "ok": false gives null even when a usable unix_ms is present.
        assertNull(read(""""ok":false,"unix_ms":$at"""))
        // If the fields are missing a second, or the month is out of range (13), there is no
        // result.
        assertNull(read(fields.replace(""","second":0""", "")))
        assertNull(read(fields.replace(""""month":3""", """"month":13""")))
    }
}
