/*
 * Drives the board with key events, as a TV remote would. With no touchscreen reported, the D-pad
 * moves an on-screen arrow and centre taps whatever lies under it. With rotation 1, focus in the
 * panel moves the rotated way. A boot broadcast starts MainActivity only when autoStart is on.
 * press sends key pairs through the activity and lets Compose settle, and focusedText reads the
 * text of the focused node.
 */
package bh.prayerclocks

import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class TvRemoteTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val morning = LocalDateTime.of(2026, 3, 10, 9, 30)

    /**
     * Each press is a full down-then-up pair, followed by a Compose idle wait so that the next
     * press sees the settled screen.
     */
    private fun ActivityScenario<MainActivity>.press(code: Int, times: Int = 1) = repeat(times) {
        onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        compose.waitForIdle()
    }

    /**
     * An empty substring matches every node that has text. Of these, the first focused one is
     * taken and its text parts are joined; the result is null when nothing is focused.
     */
    private fun focusedText() = compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
        .firstOrNull { it.config.getOrElseNullable(SemanticsProperties.Focused) { null } == true }
        ?.config?.get(SemanticsProperties.Text)?.joinToString()

    @Test fun dpadMovesThePointerAndOkTapsTheControlUnderIt() {
        // Without the touchscreen feature, the board uses the arrow pointer for the remote.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false)
        val scenario = launchAt(morning, "lang" to "en")
        // The first press only shows the arrow; the next one taps the board under it.
        scenario.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(compose.shows("Screens"))
        scenario.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(compose.shows("Screens"))
        // The arrow starts at the centre; each step is 4% of the short side.
        val target = compose.onAllNodesWithText("Screens").fetchSemanticsNodes().single().boundsInRoot.center
        // 540 px is the screen's short side and (480, 270) its centre, so one step is 21.6 px. A
        // target at x 264 needs (480 − 264) / 21.6 = 10 Left presses.
        val step = 540 * 0.04f
        // Rounding to the nearest number of steps leaves the arrow within half a step of the
        // control's centre.
        scenario.press(KeyEvent.KEYCODE_DPAD_LEFT, ((480 - target.x) / step).roundToInt())
        scenario.press(KeyEvent.KEYCODE_DPAD_DOWN, ((target.y - 270) / step).roundToInt())
        scenario.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The tap reached the Screens control: the label from Texts.screensLabel(Lang.EN) is now
        // shown.
        assertTrue(compose.shows(Texts.screensLabel(Lang.EN)))
    }

    @Test fun rotatedDpadMovesFocusTheRotatedWay() {
        // With a touchscreen reported, the menu key opens the panel and the D-pad moves focus
        // instead of an arrow.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        val scenario = launchAt(morning, "lang" to "en", "rotation" to 1)
        scenario.press(KeyEvent.KEYCODE_MENU)
        // Runs the test clock 500 ms so that the panel has opened and taken focus before it is
        // read.
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
        val first = focusedText()
        // Turned a quarter to the right, the list runs right to left on the glass: Down is Left there.
        scenario.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf("Mosque", "Background"), listOf(first, focusedText()))
    }

    @Test fun bootStartsTheBoardOnlyWithAutoStartOn() {
        // The setting is written before each broadcast, because the receiver reads it at the time
        // of the boot.
        seed("autoStart" to false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Robolectric's nextStartedActivity also removes the start it returns, so the later check
        // only sees starts made after this point.
        assertNull(shadowOf(app as android.app.Application).nextStartedActivity)
        seed("autoStart" to true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(app as android.app.Application).nextStartedActivity.component?.className)
    }
}
