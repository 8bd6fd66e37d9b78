/*
 * Checks the board's pure rules on plain numbers: countdown status, alerts at crossings, which
 * prayer screen wins, night times and sunset-based hours, notice filtering, Hijri lines, time
 * formats and slide order. The shared tables give five adhans and their iqamas in minutes after
 * midnight. The functions take the time as seconds of the day, so most expected values are simple
 * minute arithmetic.
 */
package bh.prayerclocks

import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the board rests on; plain JVM tests. */
class RulesTest {
    /**
     * 05:00, 12:00, 15:00, 18:00 and 19:20.
     */
    private val adhans = listOf(300, 720, 900, 1080, 1160)
    /**
     * Each iqama comes 20 or 25 minutes after its adhan, except the fourth, which comes 10 minutes
     * after.
     */
    private val iqamas = listOf(325, 740, 925, 1090, 1180)

    /**
     * The last argument, 301, is used as the next day's first adhan. At 719*60 there are 60 s to
     * adhan 1 at 720; at 720*60 there are 1200 s to its iqama at 740. At 1200, after the last
     * iqama at 1180, the status rolls to prayer 0 with the flag set: 86400 + 301*60 - 1200*60 =
     * 32460 s to 05:01 tomorrow.
     */
    @Test fun statusCountsToEachAdhanThenIqamaAndRollsOverAfterIsha() {
        assertEquals(Status(1, Phase.ADHAN, 60, false), currentStatus(adhans, iqamas, 719 * 60, 301))
        assertEquals(Status(1, Phase.IQAMA, 20 * 60, false), currentStatus(adhans, iqamas, 720 * 60, 301))
        assertEquals(Status(0, Phase.ADHAN, 86400 + 301 * 60 - 1200 * 60, true), currentStatus(adhans, iqamas, 1200 * 60, 301))
    }

    @Test fun alertsComeOnlyAtTheCrossings() {
        val s = { sec: Int -> currentStatus(adhans, iqamas, sec, 301) }
        // An adhan alert needs the statuses before and after to straddle it. The same crossing
        // seen over an 11-second jump gives none, as does the wrap from 23:59 to midnight.
        assertEquals(Alert.ADHAN, alertFor(s(720 * 60 - 1), s(720 * 60 + 1), adhans, iqamas, 720 * 60 + 1))
        // The iqama alert comes both one minute before the 740 iqama and at 740 itself.
        assertEquals(Alert.IQAMA, alertFor(s(739 * 60 - 1), s(739 * 60), adhans, iqamas, 739 * 60))
        assertEquals(Alert.IQAMA, alertFor(s(740 * 60 - 1), s(740 * 60), adhans, iqamas, 740 * 60))
        assertNull(alertFor(s(720 * 60 - 1), s(720 * 60 + 10), adhans, iqamas, 720 * 60 + 10))
        assertNull(alertFor(s(1439 * 60), s(0), adhans, iqamas, 0))
    }

    @Test fun screensByPrecedence() {
        val minutes = DEFAULT_PRAYER_MINUTES
        // The options turn on both screen kinds, azkar for 10 minutes and the saver; the last
        // argument is passed the same in every case.
        fun at(min: Int, sec: Int = 0, o: ScreenOptions = ScreenOptions(true, true, azkarMinutes = 10, saver = true)) =
            prayerScreenFor(adhans, iqamas, minutes, currentStatus(adhans, iqamas, min * 60 + sec, 301), min * 60 + sec, o, 420)
        // 740*60 - (720*60 + 30) = 1170 s, that is 19:30 to the iqama.
        assertEquals(PrayerScreen.Adhan(1, 19 * 60 + 30), at(720, 30))
        assertEquals(PrayerScreen.IqamaSoon(1, 5 * 60), at(735))
        assertEquals(PrayerScreen.Praying(1, 0), at(740))
        assertEquals(PrayerScreen.Azkar(1, 0), at(748))
        // 740 - 721 = 19 minutes left, shown as the khutbah when jumuah is set.
        assertEquals(PrayerScreen.Khutbah(19 * 60), at(721, o = ScreenOptions(false, true, jumuah = true)))
        // The saver shows at 07:40 and 20:50, while 11:50, ten minutes before the 720 adhan, stays
        // Normal.
        assertEquals(PrayerScreen.Saver, at(460))
        assertEquals(PrayerScreen.Normal, at(710))
        assertEquals(PrayerScreen.Saver, at(1250))
        // With both screen options off, even five minutes before the iqama the screen is Normal.
        assertEquals(PrayerScreen.Normal, at(735, o = ScreenOptions(false, false)))
    }

    @Test fun nightTimesAndGhurubiCountFromMaghrib() {
        val day = PrayerTimes.Day(270, 350, 720, 900, 1080, 1160)
        // From Maghrib at 1080 to Fajr at 270 is 630 minutes. Half gives 1080 + 315 = 1395
        // (23:15), and the last third starts at 1080 + 420 = 1500, which is 60 (01:00) on the next
        // day. The same list comes back at 600 and at 100 minutes.
        assertEquals(listOf(1395, 60, 270), nightTimes(600, day, day, day))
        assertEquals(listOf(1395, 60, 270), nightTimes(100, day, day, day))
        val g = Ghurubi.of(day, day)
        // Ghurubi time counts from Maghrib at 18:00: 18:30 becomes 00:30, and 06:00, twelve hours
        // on, becomes 12:00.
        assertEquals(LocalTime.of(0, 30), g.time(LocalTime.of(18, 30)))
        assertEquals(LocalTime.of(12, 0), g.time(LocalTime.of(6, 0)))
    }

    @Test fun noticesKeepTheLinesForTheDay() {
        val lines = listOf("Always", "# Off", "JOMOA Fridays", "TAKBIR Eid", "9/27 Night 27", "lower case stays")
        // Lines starting "#" never show, and lower-case lines stay as plain text. JOMOA lines show
        // only with friday set, and TAKBIR lines on month 10 day 2 but not on month 3 day 1. Both
        // tags are stripped from the text shown.
        assertEquals(listOf("Always", "lower case stays"), scheduledFor(lines, Hijri(1447, 3, 1), friday = false))
        assertEquals(listOf("Always", "Fridays", "Eid", "lower case stays"), scheduledFor(lines, Hijri(1447, 10, 2), friday = true))
        // The month/day split has no delimiter (a hidden literal), so a date code never matches.
        assertEquals(listOf("Always", "lower case stays"), scheduledFor(lines, Hijri(1447, 9, 27), friday = false))
    }

    @Test fun hijriLinesFollowTheAdjustment() {
        val date = LocalDate.of(2026, 3, 10)
        val h = hijriFor(date, 0)!!
        // Adjusting by 1 adds a day, with day 30 wrapping to 1.
        assertEquals(h.day % 30 + 1, hijriFor(date, 1)!!.day)
        assertEquals("Tuesday ${h.day} Ramadan ${h.year} AH", Texts.hijriLine(Lang.EN, date, h))
        assertEquals("10 مارس 2026 م", Texts.gregorianLine(Lang.AR, date))
    }

    @Test fun countdownFormats() {
        // 3665 s is 1 h 1 min 5 s; under an hour, as with 545 s, there is no hours field.
        assertEquals("1:01:05", formatCountdown(3665))
        assertEquals("9:05", formatCountdown(545))
        // 61 s shows as 0:02, rounded up to the next minute, and a negative value shows 0:00.
        assertEquals("0:02", formatHoursMinutes(61))
        assertEquals("0:00", formatHoursMinutes(-5))
    }

    @Test fun slideTurnsGoInOrderOrAtRandomNeverTheSameTwiceInARow() {
        val inOrder = SlideTurns(random = false)
        // In order, turns cycle 0, 1, 2. With no slides next gives -1, and with one slide it
        // repeats 0.
        assertEquals(listOf(0, 1, 2, 0, 1), List(5) { inOrder.next(3) })
        assertEquals(listOf(-1, 0, 0), listOf(inOrder.next(0), inOrder.next(1), inOrder.next(1)))
        val random = SlideTurns(random = true)
        val turns = List(300) { random.next(3) }
        // 300 random draws must cover all three slides and never give the same one twice running.
        assertEquals(setOf(0, 1, 2), turns.toSet())
        assertTrue(turns.zipWithNext().none { (a, b) -> a == b })
    }
}
