package bh.prayerclocks

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.time.LocalDateTime
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startShowsTodaysFivePrayersWithTheirTimes() {
        launchAt(LocalDateTime.of(2026, 3, 10, 9, 30))
        val day = PrayerTimes.calculate(2026, 3, 10)
        compose.waitForIdle()
        for ((i, p) in PRAYERS.withIndex()) {
            val adhan = p.minutes(day)
            assertTrue(p.english, compose.shows("صلاة ${p.arabic}"))
            assertTrue(p.english, compose.shows(PrayerTimes.format(adhan)))
            assertTrue(p.english, compose.shows("إقامة ${PrayerTimes.format(adhan + DEFAULT_IQAMA_MINUTES[i])}"))
        }
    }
}
