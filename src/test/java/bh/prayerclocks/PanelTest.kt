/*
 * Drives the board's settings panel under Robolectric, one section per test. Each test launches
 * the activity at a fixed morning with seeded settings, opens a section and works its controls
 * through the compose rule. It then checks both the stored settings and what the board now shows.
 * Reading the settings after the taps is what proves the panel wrote them, since nothing else in a
 * test sets those keys.
 */
package bh.prayerclocks

import android.view.KeyEvent
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
class PanelTest {
    /**
     * An empty rule hosts no content of its own; the activity started by launchAt supplies the
     * compose tree the rule queries.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A fixed 09:30 on 10 March 2026, so the prayer times and dates the assertions compute are the
     * same on every run.
     */
    private val morning = LocalDateTime.of(2026, 3, 10, 9, 30)
    /**
     * A getter, so each use calls settings(app) again and reads whatever the panel has written by
     * then.
     */
    private val prefs get() = settings(app)

    @Test fun panelOpensOnTheMenuKeyAndClosesOnBackOrATapOutside() {
        val scenario = launchAt(morning, "lang" to "en")
        // Only the key-down event is sent; "Times & iqama" is one of the section names and serves
        // as the sign that the panel is open.
        scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)) }
        compose.waitForIdle()
        assertTrue(compose.shows("Times & iqama"))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertFalse(compose.shows("Times & iqama"))
        compose.openPanel("Screens")
        // A tap at (3, 3), in the root's top-left corner, is taken as outside the open panel,
        // which should then close.
        compose.onRoot().performTouchInput { click(androidx.compose.ui.geometry.Offset(3f, 3f)) }
        compose.waitForIdle()
        assertFalse(compose.shows("Times & iqama"))
    }

    @Test fun mosqueSectionSetsTitleAndStyle() {
        launchAt(morning, "lang" to "en", "title" to "Old title")
        compose.openPanel("Mosque")
        // The current title is the control to tap; it opens the editor whose typed text replaces
        // it.
        compose.tap("Old title")
        compose.typeInEditor("East Mosque")
        compose.tap(Texts.styleClassic(Lang.EN))
        compose.tap(Texts.showPicture(Lang.EN))
        assertEquals("East Mosque", prefs.getString("title", null))
        assertEquals("classic", prefs.getString("style", null))
        // The default passed is true, so the check passes only if the panel stored false.
        assertFalse(prefs.getBoolean("showPicture", true))
        // The board itself must follow the change: the new title shows, and some text containing
        // "Midnight" is still shown after the style switch.
        assertTrue(compose.shows("East Mosque") && compose.shows("Midnight", part = true))
    }

    @Test fun displaySectionSetsLanguageDigitsFontFaceAndRotation() {
        launchAt(morning, "lang" to "en")
        compose.openPanel("Display & font")
        compose.tap("٠١٢٣٤٥٦٧٨٩")
        compose.tap(ArabicFont.SULTAN.label)
        compose.tap(ClockFace.WOOD.english)
        compose.tap("العربية")
        // The rotation option is looked up by its Arabic label because the language was switched
        // to Arabic just before, which relabels the panel.
        compose.tap(Texts.rotationOption(Lang.AR, -1))
        // All five values sit in one list, so a failure shows every setting at once.
        assertEquals(listOf(true, "SULTAN", "wood", -1, "ar"), listOf(prefs.getBoolean("indicDigits", false),
            prefs.getString("arabicFont", null), prefs.getString("clockFace", null), prefs.getInt("rotation", 0), prefs.getString("lang", null)))
        // The board and the panel's section names follow the app's language, not the device's.
        assertTrue(compose.shows("صلاة الفجر") && compose.shows("العرض والخط"))
        // Fajr for the test date, formatted and passed through localDigits, must be on the board,
        // tying the digit choice to what is drawn.
        assertTrue(compose.shows(PrayerTimes.format(PrayerTimes.calculate(2026, 3, 10).fajr).localDigits()))
    }

    @Test fun timesSectionSetsIqamaHijriAndGhurubi() {
        launchAt(morning, "lang" to "en")
        compose.openPanel("Times & iqama")
        // Several nodes carry the "fixed" label; the first clickable one belongs to prayer 0,
        // which is why the key checked is iqamaFixed0. It is scrolled to first because the section
        // can run past the screen.
        compose.onAllNodes(androidx.compose.ui.test.hasText(Texts.fixed(Lang.EN)) and androidx.compose.ui.test.hasClickAction())[0]
            .let { it.performScrollTo(); it.performClick() }
        // One press of "+" moves the Hijri adjustment from 0 to 1.
        compose.tap("+")
        compose.tap(Texts.ghurubiOn(Lang.EN))
        assertTrue(prefs.getBoolean("iqamaFixed0", false))
        assertEquals(1, prefs.getInt("hijriAdjust", 0))
        assertTrue(prefs.getBoolean("ghurubi", false))
        val day = prayerDay(prefs, LocalDate.of(2026, 3, 10))
        // With a fixed iqama for prayer 0, prayerDay gives that prayer an iqama equal to its
        // adhan.
        assertEquals(day.adhans[0], day.iqamas[0])
        // The board's Hijri line must be the one computed with the new adjustment of 1.
        assertTrue(compose.shows(Texts.hijriLine(Lang.EN, LocalDate.of(2026, 3, 10), hijriFor(LocalDate.of(2026, 3, 10), 1)!!)))
    }

    @Test fun screensSectionSetsScreensPrayerLengthAndExtras() {
        launchAt(morning, "lang" to "en")
        compose.openPanel("Screens")
        compose.tap(Texts.adhanIqamaScreens(Lang.EN))
        // Only the first "+" is pressed; the check ties it to prayerMinutes0, which then holds 11.
        compose.onAllNodes(androidx.compose.ui.test.hasText("+") and androidx.compose.ui.test.hasClickAction())[0]
            .let { it.performScrollTo(); it.performClick() }
        compose.tap(Texts.azkarOn(Lang.EN))
        compose.tap(Texts.iqamaHandsOn(Lang.EN))
        assertFalse(prefs.getBoolean("showAdhanIqama", true))
        assertEquals(11, prefs.getInt("prayerMinutes0", 0))
        // The iqamaHands default is true, so false can only come from the tap.
        assertEquals(true to false, prefs.getBoolean("azkar", false) to prefs.getBoolean("iqamaHands", true))
    }

    @Test fun noticeEditorAddsEditsSetsADayAndDeletes() {
        // Starts with the ticker on and a single notice, so the list's order and prefixes can be
        // checked exactly.
        launchAt(morning, "lang" to "en", "ticker" to true, "notices" to "First notice")
        compose.openPanel("Notices")
        compose.tap("Edit the list", part = true)
        compose.tap("Add a notice", part = true)
        compose.typeInEditor("Second notice")
        // Notices are stored as one string with a line per notice, and a new notice goes first.
        assertEquals("Second notice\nFirst notice", prefs.getString("notices", null))
        compose.tap("First notice")
        compose.tap("Edit text", part = true)
        compose.typeInEditor("First, reworded")
        compose.tap("Day:", part = true)
        compose.tap("Fridays", part = true)
        // Choosing Fridays stores the notice with a "JOMOA " prefix, the same tag RulesTest shows
        // being kept only on Fridays.
        assertEquals("Second notice\nJOMOA First, reworded", prefs.getString("notices", null))
        compose.tap("Second notice")
        compose.tap("Delete", part = true)
        // Deleting asks for confirmation; the notice is gone only after "Yes, delete".
        compose.tap("Yes, delete")
        assertEquals("JOMOA First, reworded", prefs.getString("notices", null))
    }
}
