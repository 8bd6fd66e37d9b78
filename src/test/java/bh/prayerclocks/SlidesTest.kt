/*
 * Tests slides from the panel to the board: text and gallery pictures added in the panel, shown on
 * the board after the gap for their seconds, and end dates that hide a slide from the next day. It
 * also covers the mirror of an online board and the store on its own. The online board is a local
 * SlideBoard serving a temp directory, which the app finds through the bh.prayerclocks.slides
 * system property. @Before points that property at a released port, so no test inherits another's
 * board. Board time runs by the compose main clock, and whole days are skipped with
 * Clock.shiftSeconds.
 */
package bh.prayerclocks

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SlidesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val morning = LocalDateTime.of(2026, 3, 10, 9, 30)
    /**
     * Each slide shows for 5 s after a 30 s gap, so a first slide appears about 30 s in and is
     * gone 5 s later. The tests therefore look before 30 s, at 31 s and at 37 s.
     */
    private val quick = arrayOf("lang" to "en", "slidesOn" to true, "slidesSeconds" to 5, "slidesGap" to 30)
    /**
     * Used both as the board's folder under the site root and as the app's mosqueId.
     */
    private val mosque = "9f8b9d684a8e0bab0499b8e2"

    private fun openSlides() {
        // A tap at the centre opens the panel; the Slides section is then opened by its name.
        compose.onRoot().performTouchInput { click(center) }
        compose.onNodeWithText("Slides").performClick()
    }

    /**
     * Scrolled first, since the target may sit below the visible part of the section.
     */
    private fun press(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun closePanel(scenario: ActivityScenario<MainActivity>) =
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Lets the board's clocks run for [seconds]. */
    private fun wait(seconds: Int) {
        // Moving the compose main clock fires the board's timers, and waitForIdle lets the screen
        // catch up before the next check.
        compose.mainClock.advanceTimeBy(seconds * 1000L)
        compose.waitForIdle()
    }

    /** Points the app at a slide board serving [root], or at nothing when it is null. */
    private fun site(root: File?) {
        // With a root, a SlideBoard is started and its port used. Without one, a loopback port is
        // bound and released at once by use, so the address names a port with no server behind it.
        val port = root?.let { SlideBoard(it).start() } ?: ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("bh.prayerclocks.slides", "http://127.0.0.1:$port/")
    }

    /** An earlier test's board may still be the site: each test starts with none. */
    @Before fun noBoard() = site(null)

    @Test fun aTextSlideAddedInThePanelShowsOnTheBoardAfterTheGapForItsSeconds() {
        val scenario = launchAt(morning, *quick)
        openSlides()
        // The clickable node whose text is empty is the new-slide text box; the typed text becomes
        // a slide only after "Add".
        compose.onNode(hasText("") and hasClickAction()).performScrollTo().performClick()
        compose.typeInEditor("Lessons after Isha")
        press("Add")
        closePanel(scenario)
        // At 28 s the slide is still in the gap, at 31 s it shows, and by 37 s its 5 s are over.
        wait(28)
        assertFalse(compose.shows("Lessons after Isha"))
        wait(3)
        assertTrue(compose.shows("Lessons after Isha"))
        wait(6)
        assertFalse(compose.shows("Lessons after Isha"))
    }

    /**
     * Native graphics, so the bitmap, its JPEG and the screenshot hold real pixels.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPictureFromTheGalleryShowsOnTheBoardInThePreview() {
        // Registers DeviceMedia under the "media" authority, so the app's gallery query is
        // answered with the picture added next.
        Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
        // A 400×300 solid red picture, saved as a JPEG and listed under "images".
        val red = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        DeviceMedia.add("images", File(app.cacheDir, "red.jpg").apply { outputStream().use { red.compress(Bitmap.CompressFormat.JPEG, 90, it) } })
        // Granted up front, so the gallery opens without a permission prompt.
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val scenario = launchAt(morning, *quick)
        openSlides()
        press("Add a picture from the device or a USB stick")
        compose.waitUntil(30_000) { !compose.shows("Loading…") }
        // The gallery lists the newest picture first, right after the button.
        val clickable = compose.onAllNodes(hasClickAction())
        // Finds the gallery button's index among all clickable nodes; the next clickable node is
        // the first picture listed.
        val button = clickable.fetchSemanticsNodes().indexOfFirst {
            it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text.startsWith("Add a picture") } == true
        }
        clickable[button + 1].performScrollTo().performClick()
        // The section's heading counts one slide once the picture has been stored.
        compose.waitUntil(30_000) { compose.shows("Slides (1) — press one to remove it") }
        press("▶ Show the slides now")
        compose.waitUntil(30_000) {
            val centre = scenario.screenshot().let { it.getPixel(it.width / 2, it.height / 2) }
            // JPEG is lossy, so the centre pixel is tested against thresholds rather than exact
            // red.
            Color.red(centre) > 200 && Color.green(centre) < 60
        }
    }

    @Test fun anEndDateSetInThePanelHidesTheSlideFromTheNextDayAndASecondTapDeletesIt() {
        // Stored before launch, so the board starts with one slide.
        SlideStore.addText(app, "Lessons after Isha")
        val scenario = launchAt(morning, *quick)
        openSlides()
        // A first press gives the slide an end date of today, as the message checked next says.
        press("Lessons after Isha")
        assertTrue(compose.shows("“Lessons after Isha” will be removed automatically from tomorrow."))
        closePanel(scenario)
        wait(31)
        assertTrue(compose.shows("Lessons after Isha"))
        // A day is added to the board's clock. The 37 s that follow cover a full gap and show, yet
        // the slide stays hidden.
        Clock.shiftSeconds += Duration.ofDays(1).seconds
        wait(37)
        assertFalse(compose.shows("Lessons after Isha"))
        openSlides()
        // A second press on the same slide offers Remove, after which the list is empty.
        press("Lessons after Isha")
        press("Remove")
        assertTrue(compose.shows("No slides yet. Add them from a phone with the code, or below."))
    }

    @Test fun theOnlineBoardIsMirroredAndPrunedOnCheckNow() {
        val root = Files.createTempDirectory("board").toFile()
        val board = File(root, mosque).apply { mkdirs() }
        // One text slide and one image slide with id "p-1", whose picture the board serves as
        // p1.jpg.
        File(board, "slides.json").writeText("""{"slides":[{"id":"t1","kind":"text","text":"Fundraiser tonight"},{"id":"p-1","kind":"image"}]}""")
        File(board, "p1.jpg").writeBytes(ByteArray(64) { it.toByte() })
        site(root)
        val scenario = launchAt(morning, *quick, "mosqueId" to mosque)
        openSlides()
        compose.waitUntil(30_000) { compose.shows("From the website: 2 slides — last checked ", part = true) }
        // The mirror keeps the picture locally as slides/o_p1.jpg.
        assertTrue(compose.shows("Fundraiser tonight") && File(app.filesDir, "slides/o_p1.jpg").exists())
        press("Fundraiser tonight")
        // Mirrored slides are not removed from the panel; pressing one only says where to do it.
        assertTrue(compose.shows("This slide comes from the mosque's page on the website: remove it there."))
        File(board, "slides.json").writeText("""{"slides":[{"id":"t2","kind":"text","text":"Quran class"}]}""")
        // The new list drops both earlier slides, and after the check both the text and the local
        // picture are gone.
        press("Check now")
        compose.waitUntil(30_000) { compose.shows("From the website: 1 slides — last checked ", part = true) }
        assertFalse(compose.shows("Fundraiser tonight") || File(app.filesDir, "slides/o_p1.jpg").exists())
        // The slides array holds a number instead of an object. The check then reports the site
        // unreachable and keeps the previous copy, which the board still shows after the panel
        // closes.
        File(board, "slides.json").writeText("""{"slides":[7]}""")
        press("Check now")
        compose.waitUntil(30_000) { compose.shows("Couldn't reach the website; the last copy is shown.") }
        closePanel(scenario)
        wait(31)
        assertTrue(compose.shows("Quran class"))
    }

    @Test fun theSectionSaysWhenTheMosqueIsNotOnTheBoardOrTheSiteIsUnreachable() {
        // An empty root: the site answers but has no folder for this mosque.
        site(Files.createTempDirectory("board").toFile())
        launchAt(morning, "lang" to "en", "slidesOn" to true, "mosqueId" to mosque)
        openSlides()
        compose.waitUntil(30_000) { compose.shows("Slides aren't turned on for this mosque on the website yet.") }
        // Then there is no server at all, which gives the unreachable message.
        site(null)
        press("Check now")
        compose.waitUntil(30_000) { compose.shows("Couldn't reach the website; the last copy is shown.") }
    }

    @Test fun theStoreKeepsTrimmedTextShowsOnlyLiveSlidesAndCleansUpAWeekAfterTheEnd() {
        val day = LocalDate.of(2026, 3, 10)
        // Blank text adds nothing and returns null; other text is trimmed and cut to 600
        // characters.
        assertNull(SlideStore.addText(app, "   "))
        assertEquals("Welcome", SlideStore.addText(app, "  Welcome \n")!!.text)
        assertEquals(600, SlideStore.addText(app, "x".repeat(700))!!.text.length)
        SlideStore.addText(app, "Ends today", day)
        SlideStore.addText(app, "Ended", day.minusDays(1))
        val picture = SlideStore.addBitmap(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "A picture", null)
        // active lists only the slides live on day, so "Ended", whose end was the day before, is
        // left out.
        val live = { SlideStore.active(app, day, null).map { it.text } }
        assertEquals(listOf("Welcome", "x".repeat(600), "Ends today", "A picture"), live())
        // Deleting the picture's file drops it from the live list, while its record stays.
        SlideStore.image(app, picture.id).delete()
        assertEquals(listOf("Welcome", "x".repeat(600), "Ends today"), live())
        // cleanUp a week after day removes "Ended", whose end was eight days earlier. It keeps
        // "Ends today", which ended exactly seven days earlier, and the picture that has no file.
        SlideStore.cleanUp(app, day.plusDays(7))
        assertEquals(listOf("Welcome", "x".repeat(600), "Ends today", "A picture"), SlideStore.all(app).map { it.text })
    }
}
