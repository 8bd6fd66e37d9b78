/*
 * Checks sounds and what runs off the screen. The board plays the chosen adhan and iqama sounds
 * when their times are crossed with sound on, and the panel's test buttons and sound choices play
 * and persist. An alarm plays the next adhan while the app is away, and the home-screen widget
 * moves from prayer to iqama to the next prayer. Board time is set by Clock.shiftSeconds as an
 * offset from the real time in Bahrain. Every media player created is caught through Robolectric's
 * ShadowMediaPlayer to read which raw resource it was given.
 */
package bh.prayerclocks

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.os.SystemClock
import android.widget.Chronometer
import android.widget.TextView
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val date = LocalDate.of(2026, 3, 10)
    private val day = PrayerTimes.calculate(2026, 3, 10)
    /**
     * Dhuhr is prayer 1, in minutes after midnight of the test date.
     */
    private val dhuhr = PRAYERS[1].minutes(day)
    /**
     * The test date plus a number of minutes, used for every board time in this class.
     */
    private fun at(minutes: Int) = date.atStartOfDay().plusMinutes(minutes.toLong())

    /** The players the app makes, as the speaker's shadow sees them; each sound lasts a minute. */
    private fun speaker(): List<ShadowMediaPlayer> {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every source gets a 60 000 ms duration, so the shadow can prepare and start it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // The returned list fills later, as the app creates players.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        return players
    }

    /** Sets the board's clock to [time] and lets it tick once. */
    private fun tickTo(time: LocalDateTime) {
        // The offset is the gap between the real Bahrain time and time, so the board's clock reads
        // time; advancing the compose clock 1 s then runs one tick.
        Clock.shiftSeconds = Duration.between(LocalDateTime.now(BAHRAIN), time).seconds
        compose.mainClock.advanceTimeBy(1000)
        compose.waitForIdle()
    }

    private fun openSoundSection() {
        compose.onRoot().performTouchInput { click(center) }
        compose.onNodeWithText("Sound & start-up").performClick()
    }

    @Test fun boardPlaysTheChosenSoundsAtTheAdhanAndIqamaOnlyWithSoundOn() {
        val played = speaker()
        // Dhuhr's iqama minute under the default iqama offsets.
        val iqama = dhuhr + DEFAULT_IQAMA_MINUTES[1]
        val asr = PRAYERS[2].minutes(day)
        launchAt(at(dhuhr - 1), "lang" to "en", "sound" to true, "adhanSound1" to "short")
        // Each crossing is passed in two ticks, from 2 s before to 1 s after, a jump short enough
        // for an alert; RulesTest shows an 11 s jump gives none.
        tickTo(at(dhuhr).minusSeconds(2))
        tickTo(at(dhuhr).plusSeconds(1))
        // adhanSound1 "short" makes Dhuhr play the short adhan; with no iqama sound set, the iqama
        // plays beep_iqama.
        assertEquals(listOf(R.raw.adhan_short), played.map { it.sourceResId })
        assertEquals(ShadowMediaPlayer.State.STARTED, played.last().state)
        tickTo(at(iqama).minusSeconds(2))
        tickTo(at(iqama).plusSeconds(1))
        assertEquals(listOf(R.raw.adhan_short, R.raw.beep_iqama), played.map { it.sourceResId })

        openSoundSection()
        // The toggle turns sound off, so crossing Asr creates no third player.
        compose.onNodeWithText(Texts.soundOn(Lang.EN)).performClick()
        tickTo(at(asr).minusSeconds(2))
        tickTo(at(asr).plusSeconds(1))
        assertEquals(2, played.size)
    }

    @Test fun panelTestButtonsPlayAndSoundChoicesCycleAndPersist() {
        val played = speaker()
        launchAt(at(9 * 60), "lang" to "en")
        openSoundSection()
        compose.onNodeWithText(Texts.testAdhan(Lang.EN)).performScrollTo().performClick()
        compose.onNodeWithText(Texts.testIqama(Lang.EN)).performClick()
        // With nothing chosen, the test buttons play the two beeps.
        assertEquals(listOf(R.raw.beep_adhan, R.raw.beep_iqama), played.map { it.sourceResId })

        // Dhuhr's row: Beep → Short adhan → Full adhan, then play it; the iqama: Beep → Short iqama.
        compose.onAllNodesWithText("‹ Beep ›")[1].performScrollTo().performClick()
        // Each tap moves the choice one step and saves it at once.
        assertEquals("short", settings(app).getString("adhanSound1", null))
        compose.onNodeWithText("‹ Short adhan ›").performClick()
        assertEquals("long", settings(app).getString("adhanSound1", null))
        // Index 1 of the Play buttons is Dhuhr's row, as with the Beep labels.
        compose.onAllNodesWithText("▶ Play")[1].performClick()
        // Dhuhr no longer reads Beep, so the labels left are Fajr, Asr, Maghrib, Isha and the
        // iqama, and index 4 is the iqama's.
        compose.onAllNodesWithText("‹ Beep ›")[4].performScrollTo().performClick()
        assertTrue(compose.shows("‹ Short iqama ›"))
        assertEquals("short", settings(app).getString("iqamaSound", null))
        // Index 5 is the sixth Play button, after the five prayer rows: the iqama's.
        compose.onAllNodesWithText("▶ Play")[5].performClick()
        assertEquals(listOf(R.raw.beep_adhan, R.raw.beep_iqama, R.raw.adhan_long, R.raw.iqama_short),
            played.map { it.sourceResId })
    }

    @Test fun alarmIsSetForTheNextAdhanAndItsReceiverPlaysIt() {
        val played = speaker()
        // At 09:30 the next adhan is Dhuhr.
        val scenario = launchAt(at(9 * 60 + 30), "sound" to true, "adhanSound1" to "short")
        compose.waitForIdle()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Board time minus the offset gives the device time that AlarmManager works in.
        fun deviceMillis(minutes: Int) = at(minutes).atZone(BAHRAIN).toInstant().toEpochMilli() - Clock.shiftSeconds * 1000
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(deviceMillis(dhuhr), alarm.triggerAtTime)

        // The app leaves the screen; at Dhuhr the alarm fires, plays Dhuhr's adhan and sets Asr's.
        scenario.moveToState(Lifecycle.State.CREATED)
        Clock.shiftSeconds = Duration.between(LocalDateTime.now(BAHRAIN), at(dhuhr).plusSeconds(10)).seconds
        alarms.fireAlarm(alarm)
        compose.waitForIdle()
        assertEquals(listOf(R.raw.adhan_short), played.map { it.sourceResId })
        // After playing, a single alarm is left, set for Asr.
        assertEquals(deviceMillis(PRAYERS[2].minutes(day)), alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test fun widgetShowsTheNextPrayerAndMovesOnWhenItsCountdownEnds() {
        // Settings only; no activity runs before the widget is built.
        seed("lang" to "en")
        Clock.shiftSeconds = Duration.between(LocalDateTime.now(BAHRAIN), at(9 * 60 + 30)).seconds
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The first widget takes some real seconds to build while the board's clock runs on.
        fun secondsToDhuhr() = dhuhr * 60 - Clock.now().toLocalTime().toSecondOfDay()
        val most = secondsToDhuhr()
        val id = widgets.createWidget(PrayerWidget::class.java, R.layout.prayer_widget)
        val least = secondsToDhuhr()
        val view = widgets.getViewFor(id)
        assertEquals("DHUHR", view.findViewById<TextView>(R.id.widget_label).text.toString())
        assertEquals("${PrayerTimes.format(dhuhr)} · Iqama ${PrayerTimes.format(dhuhr + DEFAULT_IQAMA_MINUTES[1])}",
            view.findViewById<TextView>(R.id.widget_line).text.toString())
        // The chronometer's base is in elapsedRealtime terms, so base minus now is the time left
        // in milliseconds.
        val left = (view.findViewById<Chronometer>(R.id.widget_countdown).base - SystemClock.elapsedRealtime()) / 1000
        // Read before and after the widget was built, most and least bracket the countdown it
        // could have set; the extra second below allows for whole-second truncation.
        assertTrue(left in least - 1..most)

        // The countdown's end moves the widget on to the iqama, then the board refreshes it.
        fun label() = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_label).text.toString()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Ten seconds past Dhuhr, the widget's own alarm fires, and its label turns to Dhuhr's
        // iqama.
        Clock.shiftSeconds = Duration.between(LocalDateTime.now(BAHRAIN), at(dhuhr).plusSeconds(10)).seconds
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Runs the main looper, so the widget update posted by the receiver is applied.
        shadowOf(app.mainLooper).idle()
        assertEquals("Iqama · DHUHR", label())
        // Launching the board after Dhuhr's iqama refreshes the widget to Asr.
        launchAt(at(dhuhr + DEFAULT_IQAMA_MINUTES[1]).plusSeconds(10), "lang" to "en")
        compose.waitForIdle()
        assertEquals("ASR", label())
    }
}
