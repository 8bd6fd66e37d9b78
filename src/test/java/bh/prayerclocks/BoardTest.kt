/*
 * Robolectric tests of what the main board shows at chosen moments. Each test sets the clock and
 * the settings through launchAt. It then compares the screen with values from the same
 * PrayerTimes, prayerDay and Texts code the board uses, so the checks follow the timetable rather
 * than fixed times.
 */
package bh.prayerclocks

import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Launches at the given moment, waits for Compose to settle, runs the checks and closes the
     * scenario through use.
     */
    private fun at(time: LocalDateTime, vararg values: Pair<String, Any>, check: () -> Unit) =
        launchAt(time, *values).use { compose.waitForIdle(); check() }

    /**
     * Nothing is seeded beyond the cleared defaults, so the names are checked in Arabic with the
     * default iqama minutes.
     */
    @Test fun startShowsTodaysFivePrayersWithTheirTimes() {
        launchAt(LocalDateTime.of(2026, 3, 10, 9, 30))
        val day = PrayerTimes.calculate(2026, 3, 10)
        // Isha is when the sun is 18° below the horizon at the western site, Maghrib's site.
        assertEquals("19:01", PrayerTimes.format(day.isha))
        compose.waitForIdle()
        for ((i, p) in PRAYERS.withIndex()) {
            val adhan = p.minutes(day)
            assertTrue(p.english, compose.shows("صلاة ${p.arabic}"))
            assertTrue(p.english, compose.shows(PrayerTimes.format(adhan)))
            assertTrue(p.english, compose.shows("إقامة ${PrayerTimes.format(adhan + DEFAULT_IQAMA_MINUTES[i])}"))
        }
    }

    /**
     * The notices hold a plain line, a line led by the Friday marker and a line switched off with
     * a hash; the day is not a Friday, so only the plain line may show.
     */
    @Test fun classicBoardShowsTilesVersesNightAndTodaysNotices() = at(LocalDateTime.of(2026, 3, 10, 21, 0),
        "lang" to "en", "style" to "classic", "title" to "East Mosque", "showVerses" to true, "verses" to "The verse",
        "ticker" to true, "notices" to "Welcome all\nJOMOA Friday only\n# switched off") {
        val day = prayerDay(settings(app), LocalDate.of(2026, 3, 10))
        assertTrue(compose.shows("East Mosque") && compose.shows("The verse") && compose.shows("ASR"))
        assertTrue(compose.shows(PrayerTimes.format(day.adhans[2])) && compose.shows(PrayerTimes.format(day.iqamas[2])))
        // Night times come from the board's minute (21:00 is 1260) and the day's and next day's
        // timetables; the first entry is midnight.
        val night = nightTimes(21 * 60, day.times, day.times, prayerDay(settings(app), LocalDate.of(2026, 3, 11)).times)
        assertTrue(compose.shows("Midnight ${PrayerTimes.format(night[0])}", part = true))
        assertTrue(compose.shows("Welcome all", part = true))
        assertFalse(compose.shows("Friday only", part = true) || compose.shows("switched off", part = true))
    }

    @Test fun countdownRunsToTheIqamaThenRollsOverToTomorrowsFajr() {
        at(LocalDateTime.of(2026, 3, 10, 11, 55), "lang" to "en", "showAdhanIqama" to false) {
            // Accepts 13 or 14 whole minutes left, so the exact second of the check does not
            // matter.
            assertTrue(compose.textsStarting("Iqama in ").single().matches(Regex("Iqama in 1[34]:\\d\\d")))
        }
        at(LocalDateTime.of(2026, 3, 10, 23, 0), "lang" to "en") {
            val fajr = PrayerTimes.calculate(2026, 3, 11).fajr
            val shown = compose.textsStarting("FAJR in ").single().removePrefix("FAJR in ").split(":").map(String::toInt)
            // From 23:00 there are 60 minutes to midnight, plus Fajr's minute of the next day; a
            // Fajr at minute 260 (04:20) gives 19,200 seconds, that is 5 h 20 min.
            val expected = (60 + fajr) * 60
            // The shown value may be up to 2 seconds above or 30 seconds below the expected one,
            // to allow for the time the launch takes.
            assertTrue("$shown", expected - (shown[0] * 3600 + shown[1] * 60 + shown[2]) in -2..30)
        }
    }

    @Test fun eachTakeoverScreenComesAtItsTime() {
        val day = prayerDay(settings(app), LocalDate.of(2026, 3, 10))
        // Builds a moment that many seconds after the day's Dhuhr adhan.
        fun dhuhr(seconds: Int) = LocalDate.of(2026, 3, 10).atStartOfDay().plusSeconds(day.adhans[1] * 60L + seconds)
        at(dhuhr(5), "lang" to "en") { assertTrue(compose.shows(Texts.adhanNow(Lang.EN))) }
        at(dhuhr(5 * 60), "lang" to "en") { assertTrue(compose.shows("Iqama in · DHUHR")) }
        at(dhuhr(22 * 60), "lang" to "en") { assertTrue(compose.shows(Texts.prayingNow(Lang.EN))) }
        at(dhuhr(30 * 60), "lang" to "en", "azkar" to true) { assertTrue(compose.shows("Azkar after DHUHR")) }
        // A Friday just before Dhuhr, with Jumu'ah on, brings the khutbah screen.
        at(LocalDateTime.of(2026, 3, 13, 11, 55), "lang" to "en", "jumuah" to true) {
            assertTrue(compose.shows(Texts.khutbahNow(Lang.EN)))
        }
    }

    @Test fun saverComesAtQuietTimesAndATouchPausesIt() = at(LocalDateTime.of(2026, 3, 10, 23, 0),
        "lang" to "en", "saver" to true, "title" to "East Mosque") {
        // At night with the saver on, the title is hidden and only the countdown to Fajr stays.
        assertFalse(compose.shows("East Mosque"))
        assertTrue(compose.shows("FAJR in ", part = true))
        compose.onRoot().performTouchInput { click(center) }
        compose.waitForIdle()
        assertTrue(compose.shows("East Mosque"))
    }

    @Test fun boardFollowsLanguageDigitsHijriAdjustmentAndJumuah() = at(LocalDateTime.of(2026, 3, 13, 9, 0),
        "lang" to "en", "indicDigits" to true, "hijriAdjust" to 1, "jumuah" to true) {
        val hijri = hijriFor(LocalDate.of(2026, 3, 13), 1)!!
        assertTrue(compose.shows(Texts.hijriLine(Lang.EN, LocalDate.of(2026, 3, 13), hijri).localDigits()))
        assertTrue(compose.shows("JUMU'AH"))
        assertTrue(compose.shows(PrayerTimes.format(PrayerTimes.calculate(2026, 3, 13).fajr).localDigits()))
        // The digit setting lands in the process-wide Digits.indic flag.
        assertTrue(Digits.indic)
    }
}
