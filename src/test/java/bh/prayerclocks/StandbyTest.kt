/*
 * Tests the standby schedule, which sends the TV to standby some minutes after Isha and wakes it
 * before Fajr. This happens either over the network, to a BraviaTv answering on a loopback port,
 * or through Android's device administrator lock. Only alarms whose intent targets StandbyReceiver
 * are taken, keyed by board time in Bahrain, so they can be compared with prayer times computed
 * the same way.
 */
package bh.prayerclocks

import android.app.AlarmManager
import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZonedDateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class StandbyTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so the shadow is looked up again at each use.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** The standby alarms, by board time. */
    private fun standbyAlarms() = alarms.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == StandbyReceiver::class.java.name }
        .associateBy { Instant.ofEpochMilli(it.triggerAtTime + Clock.shiftSeconds * 1000).atZone(BAHRAIN).toLocalDateTime() }

    /**
     * Adhan i on date as a Bahrain time, from that date's calculated times.
     */
    private fun adhan(date: LocalDate, i: Int): ZonedDateTime = date.atStartOfDay(BAHRAIN)
        .plusMinutes(PRAYERS[i].minutes(PrayerTimes.calculate(date.year, date.monthValue, date.dayOfMonth)).toLong())

    private fun openStandby() {
        compose.onRoot().performTouchInput { click(center) }
        compose.onNodeWithText("Sound & start-up").performClick()
        // Only scrolled to; the tests press the section's buttons themselves.
        compose.onNodeWithText("Standby schedule").performScrollTo()
    }

    private fun press(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** A receiver's work still running would set its alarms into the next test. */
    @After fun standbyWorkEnds() = compose.waitUntil(15_000) { Thread.getAllStackTraces().keys.none { it.name == "standby" } }

    @Test fun scheduleSetsStandbyAfterIshaAndWakeBeforeFajrAndTheReceiverActs() {
        // The TV accepts key 1234, and start returns the port it listens on.
        val tv = BraviaTv("1234")
        launchAt(LocalDateTime.of(2026, 3, 10, 12, 0), "lang" to "en",
            "standbyIp" to "127.0.0.1:${tv.start()}", "standbyKey" to "1234")
        openStandby()
        // The test sets no minutes, yet it expects 90 after Isha and 20 before the next Fajr.
        press("Use the standby schedule")
        val sleep = adhan(LocalDate.of(2026, 3, 10), 4).plusMinutes(90).toLocalDateTime()
        val wake = adhan(LocalDate.of(2026, 3, 11), 0).minusMinutes(20).toLocalDateTime()
        val set = standbyAlarms()
        // Exactly two standby alarms: tonight's sleep and tomorrow's wake.
        assertEquals(setOf(sleep, wake), set.keys)
        alarms.fireAlarm(set.getValue(sleep))
        // waitForIdle inside the wait lets the receiver's posted work run before the TV state is
        // read again.
        compose.waitUntil(15_000) { compose.waitForIdle(); !tv.on }
    }

    @Test fun theTvRefusesAWrongKeyAndSwitchesOffAndOnWithTheRightOne() {
        val tv = BraviaTv("1234")
        launchAt(LocalDateTime.of(2026, 3, 10, 12, 0), "lang" to "en", "standbyOn" to true,
            "standbyIp" to "127.0.0.1:${tv.start()}", "standbyKey" to "4321")
        openStandby()
        press("Check the connection")
        compose.waitUntil(15_000) { compose.shows("Wrong key, or the TV's pre-shared key isn't turned on.") }
        // The field shows the stored key, so tapping "4321" opens it for editing.
        compose.tap("4321")
        compose.typeInEditor("1234")
        press("Check the connection")
        compose.waitUntil(15_000) { compose.shows("Connected. This TV supports remote start.") }
        assertTrue(tv.on)
        press("Try it: standby now, back in 2 minutes")
        compose.waitUntil(15_000) { !tv.on }
        val back = standbyAlarms().values.minBy { it.triggerAtTime }
        // The earliest standby alarm is the return. Both values are device times, and the gap must
        // fall between 100 and 120 s, which allows for time spent since the alarm was set.
        assertTrue(back.triggerAtTime - System.currentTimeMillis() in 100_000..120_000)
        alarms.fireAlarm(back)
        compose.waitUntil(15_000) { compose.waitForIdle(); tv.on }
    }

    @Test fun theAndroidMethodLocksTheScreenAndBringsTheBoardBack() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName(app, StandbyAdmin::class.java))
        ShadowSettings.setCanDrawOverlays(true)
        launchAt(LocalDateTime.of(2026, 3, 10, 12, 0), "lang" to "en", "standbyOn" to true, "standbyMethod" to "android")
        openStandby()
        // The panel confirms the administrator permission granted above.
        assertTrue(compose.shows("✓ Device administrator permission allowed."))
        press("Try it: standby now, back in 2 minutes")
        compose.waitUntil(15_000) { app.getSystemService(KeyguardManager::class.java).isKeyguardLocked }
        val started = shadowOf(app as Application)
        // Drains the activities already started, so only one started after the alarm is checked.
        while (started.nextStartedActivity != null) Unit
        alarms.fireAlarm(standbyAlarms().values.minBy { it.triggerAtTime })
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            // The wake alarm must start MainActivity again.
            started.nextStartedActivity?.component?.className == MainActivity::class.java.name
        }
    }

    @Test fun nextTimesAcrossMidnight() {
        val s = StandbySettings(sleepAfterIsha = 90, wakeBeforeFajr = 20)
        val day = LocalDate.of(2026, 3, 10)
        val tonight = adhan(day, 4).plusMinutes(90) to adhan(day.plusDays(1), 0).minusMinutes(20)
        // At noon the pair is tonight's sleep and the next morning's wake.
        assertEquals(tonight, Standby.nextTimes(s, day.atTime(12, 0).atZone(BAHRAIN)))
        // Standing by, before and after midnight: the wake is the coming morning's.
        val night = adhan(day.plusDays(1), 4).plusMinutes(90) to tonight.second
        // By 23:30 tonight's sleep time has passed, as the expected pair shows, so the sleep moves
        // to the next evening.
        assertEquals(night, Standby.nextTimes(s, day.atTime(23, 30).atZone(BAHRAIN)))
        assertEquals(night, Standby.nextTimes(s, day.plusDays(1).atTime(0, 30).atZone(BAHRAIN)))
    }
}
