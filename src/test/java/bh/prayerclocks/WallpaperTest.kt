/*
 * Checks the board's background end to end. Themes, black and gradients picked in the panel must
 * reach WallpaperNow and persist in WallpaperSettings. Gallery and address pictures, and slide
 * shows, are checked next. Videos are downloaded with bad or oversized files refused, and the kept
 * clip loops. The last test calls softCopy, wallpaperTarget and resolveWallpaper directly. The
 * gallery is the DeviceMedia provider, registered under "media" and emptied before each test.
 * Local files come from a TemporaryFolder, and addresses are served by startFileServer. Tiles are
 * found by their click action and exact dp size.
 */
package bh.prayerclocks

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.media.MediaPlayer
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.IntSize
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.io.RandomAccessFile
import java.time.LocalDateTime
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val files = TemporaryFolder()

    @Before fun deviceMedia() {
        // The provider is registered anew for each test's Robolectric application.
        Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
        // DeviceMedia is a shared object, so media added in one test would otherwise still be
        // listed in the next.
        DeviceMedia.clear()
    }

    /** A JPEG of one colour. */
    private fun picture(name: String, color: Int): File = files.newFile(name).apply {
        // A solid 64×48 bitmap saved at JPEG quality 95 keeps its centre pixel close to the
        // colour, well inside boardPictureIs's tolerance of 16.
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    /**
     * The file has a picture name but text inside, so opening it as an image has to fail.
     */
    private fun text(name: String) = files.newFile(name).apply { writeText("not a picture") }

    /** Starts the board with the gallery allowed and opens the panel's Background section. */
    private fun openBackground(vararg values: Pair<String, Any>): ActivityScenario<MainActivity> {
        // The gallery is only readable with both media permissions granted.
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val scenario = launchAt(LocalDateTime.of(2026, 3, 10, 10, 0), "lang" to "en", *values)
        compose.openPanel("Background")
        return scenario
    }

    // Clicks through the node's action: the panel's scroll magnet undoes the test's short scrolls.
    private fun press(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** The [i]th tile of [w]×[h] dp (the gallery's are 150×100, themes' and gradients' 150×84). */
    private fun tile(i: Int, w: Int = 150, h: Int = 100) {
        // Tile sizes are given in dp, so they are turned into pixels with the display density.
        val density = app.resources.displayMetrics.density
        // Waits until at least i + 1 matching tiles exist, then clicks the i-th one in tree order.
        compose.waitUntil(5000) { compose.onAllNodes(hasClickAction() and sized(w, h, density)).fetchSemanticsNodes().size > i }
        compose.onAllNodes(hasClickAction() and sized(w, h, density))[i].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun sized(w: Int, h: Int, density: Float) =
        SemanticsMatcher("$w×$h dp") { it.size == IntSize((w * density).toInt(), (h * density).toInt()) }

    /** Waits until the board shows [content]. */
    private fun boardShows(content: WallpaperContent) = compose.waitUntil(5000) { WallpaperNow.content == content }

    /** Whether the board shows a picture of [color]. */
    private fun boardPictureIs(color: Int): Boolean {
        // Anything that isn't a Picture, or has no image, counts as not matching.
        val bmp = (WallpaperNow.content as? WallpaperContent.Picture)?.image?.asAndroidBitmap() ?: return false
        val pixel = bmp.getPixel(bmp.width / 2, bmp.height / 2)
        // Red, green and blue (shifts 16, 8 and 0) must each be within 16 of the expected colour,
        // and alpha is ignored. For example, 0xFFFE0101 passes for red with differences of 1, 1
        // and 1.
        return listOf(16, 8, 0).all { abs((color shr it and 255) - (pixel shr it and 255)) < 16 }
    }

    private fun boardShowsPicture(color: Int) = compose.waitUntil(5000) { boardPictureIs(color) }

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.shows(text) }

    /**
     * Settings are read afresh on each access, so assertions see what the panel last saved.
     */
    private val wp get() = WallpaperSettings.load(settings(app))

    @Test fun themesAndGradientsChosenInThePanelShowOnTheBoardAndPersist() {
        openBackground()
        // With nothing chosen yet, the board shows the first theme.
        boardShows(WallpaperContent.Theme(THEMES[0].first))
        // The sixth 150×84 tile selects theme 5, which is stored under the "theme" key.
        tile(5, 150, 84)
        boardShows(WallpaperContent.Theme(THEMES[5].first))
        assertEquals(5, settings(app).getInt("theme", 0))
        press("Black")
        boardShows(WallpaperContent.Black)
        press("Colour gradient")
        boardShows(WallpaperContent.Grad(GRADIENTS[0]))
        press("Sunset")
        press("Strong")
        boardShows(WallpaperContent.Grad(GRADIENTS[4]))
        // Sunset is gradient 4, and "Strong" gives a dim level of 3.
        assertEquals(WallpaperSettings(WallpaperMode.GRADIENT, gradient = 4, dim = 3), wp)
        // Turned a quarter, the board shows the theme's upright picture.
        launchAt(LocalDateTime.of(2026, 3, 10, 10, 0), "theme" to 3, "rotation" to 1)
        boardShows(WallpaperContent.Theme(THEMES[3].second))
    }

    @Test fun aPictureFromTheGalleryOrAnAddressBecomesTheBackground() {
        DeviceMedia.add("images", picture("red.jpg", Color.RED))
        // The two waits below show the gallery's order: tile 0 is notes.jpg, added last, and tile
        // 1 is red.jpg.
        DeviceMedia.add("images", text("notes.jpg"))
        val site = files.newFolder("site")
        picture("blue.jpg", Color.BLUE).copyTo(File(site, "blue.jpg"))
        val address = "http://127.0.0.1:${startFileServer(site)}/blue.jpg"
        openBackground()
        press("A picture of your own")
        tile(0)
        waitFor("Couldn't open that picture.")
        tile(1)
        waitFor("Background set.")
        boardShowsPicture(Color.RED)
        // The address field is clicked by its hint text, which starts with a left-to-right mark
        // and ends with an ellipsis.
        press("\u200ehttps://\u2026")
        compose.typeInEditor(address)
        press("Download")
        boardShowsPicture(Color.BLUE)
        // Only the address is saved; the gallery pick doesn't appear in the settings.
        assertEquals(WallpaperSettings(WallpaperMode.IMAGE, url = address), wp)
    }

    @Test fun slideshowPicturesPickedFromTheGalleryTurnEverySlideMinutes() {
        for ((name, color) in listOf("red.jpg" to Color.RED, "green.jpg" to Color.GREEN, "blue.jpg" to Color.BLUE))
            DeviceMedia.add("images", picture(name, color))
        openBackground()
        press("Slide show")
        // The gallery lists newest first, so tile 0 is blue.jpg and, later, tile 2 is red.jpg.
        tile(0)
        waitFor("In the show: 1 pictures")
        boardShowsPicture(Color.BLUE)
        val one = WallpaperNow.content
        tile(2)
        waitFor("In the show: 2 pictures")
        // The show is loaded anew with each pick; from the choice of minutes, each brings the other picture.
        compose.waitUntil(5000) { WallpaperNow.content !== one && WallpaperNow.content is WallpaperContent.Picture }
        // Whichever of red or blue shows first, the other is expected after one slide period.
        val first = if (boardPictureIs(Color.RED)) Color.RED else Color.BLUE
        // The sum minus one of the two colours gives the other one: if first is RED, this yields
        // BLUE.
        val second = Color.RED + Color.BLUE - first
        press("1 min")
        // One minute on the Compose test clock equals one slide period at "1 min".
        compose.mainClock.advanceTimeBy(60_000)
        boardShowsPicture(second)
        compose.mainClock.advanceTimeBy(60_000)
        boardShowsPicture(first)
        assertEquals(WallpaperSettings(WallpaperMode.SLIDESHOW, slideMinutes = 1), wp)
        // Picking blue's tile again takes it out of the show, leaving only red.
        tile(0)
        waitFor("In the show: 1 pictures")
        boardShowsPicture(Color.RED)
        press("Remove all")
        // Once the show is empty, the board goes back to the first theme.
        boardShows(WallpaperContent.Theme(THEMES[0].first))
    }

    @Test fun aVideoFromTheGalleryOrAnAddressPlaysAndBadFilesAreRefused() {
        // 4096 bytes counting 0..255 over and over, so that the copied file can be compared byte
        // for byte.
        val clip = files.newFile("clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        DeviceMedia.add("video", clip)
        val site = files.newFolder("site")
        text("notes.mp4").copyTo(File(site, "notes.mp4"))
        // A sparse file longer than the device's free space.
        RandomAccessFile(File(site, "long.mp4"), "rw").use { it.setLength(app.filesDir.usableSpace + (1L shl 30)) }
        val server = "http://127.0.0.1:${startFileServer(site)}"
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        // Records every MediaPlayer created from here on, together with its shadow, so that the
        // one playing the clip can be found.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
        val scenario = openBackground()
        press("Video")
        // The typed link is replaced outright, so the second link below doesn't add to the first.
        compose.onNodeWithText("Video link").performTextReplacement("$server/notes.mp4")
        press("Download")
        waitFor("That file isn't a video that can be shown.")
        compose.onNodeWithText("Video link").performTextReplacement("$server/long.mp4")
        press("Download")
        waitFor("There isn't enough space on the device for this video.")

        // The platform's decoders find a video track and frames in the clip as the app copies it in.
        val copy = DataSource.toDataSource(File(app.filesDir, "wallpaper/video.tmp").path)
        val frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        ShadowMediaExtractor.addTrack(copy, MediaFormat.createVideoFormat("video/avc", 64, 36), ByteArray(0))
        // A 64×36 green frame at 1 000 000 µs (1 s), scaled to 1280×720, gives the clip a poster.
        ShadowMediaMetadataRetriever.addScaledFrame(copy, 1_000_000, 1280, 720, frame)
        tile(0)
        waitFor("Video set as the background.")
        compose.waitUntil(5000) { WallpaperNow.content is WallpaperContent.Video }
        val video = WallpaperNow.content as WallpaperContent.Video
        // The stored video is an exact byte copy of the gallery clip.
        assertTrue(clip.readBytes().contentEquals(File(video.path).readBytes()))
        assertNotNull(video.poster)
        // The saved link is still the last one typed, long.mp4, even though the gallery clip is
        // what is shown.
        assertEquals(WallpaperSettings(WallpaperMode.VIDEO, videoUrl = "$server/long.mp4"), wp)

        // Once its view has a surface, the clip plays on a loop.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        scenario.onActivity { a ->
            val view = views(a.window.decorView).filterIsInstance<TextureView>().single()
            // Calling the listener directly stands for the platform handing the view a 960×540
            // surface.
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 960, 540)
        }
        // Runs the queued main-thread work, during which the player is prepared and started.
        shadowOf(Looper.getMainLooper()).idle()
        // Of all recorded players, the one whose data source is the stored video is picked.
        val (player, shadow) = players.single { it.second.dataSource == DataSource.toDataSource(video.path) }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.state)
        assertTrue(player.isLooping)
    }

    @Test fun softCopyAndWallpaperTargetRules() {
        fun blank(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The width becomes 96 and the height keeps the ratio: 1920 × 96 / 1080 = 170.67,
        // truncated to 170.
        assertEquals(96 to 170, softCopy(blank(1080, 1920)).let { it.width to it.height })
        // A very flat picture still gets a height of at least 1 (20 × 96 / 4000 = 0.48).
        assertEquals(96 to 1, softCopy(blank(4000, 20)).let { it.width to it.height })
        // Black and white halves: the blur mixes them only near the seam, and the picture stays opaque.
        val halves = blank(192, 96).apply { eraseColor(Color.BLACK); for (x in 96 until 192) for (y in 0 until 96) setPixel(x, y, Color.WHITE) }
        val soft = softCopy(halves)
        // At the outer columns 0 and 95 of the 96-wide copy, the colours are still pure black and
        // pure white.
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(soft.getPixel(0, 24), soft.getPixel(95, 24)))
        val seam = soft.getPixel(48, 24)
        // At column 48, on the seam, the two halves are mixed: red is between 60 and 200, and
        // alpha stays 255.
        assertTrue(Color.alpha(seam) == 255 && Color.red(seam) in 60..200)

        val wp = WallpaperSettings()
        // In theme mode, the target passes the theme index and the flag through unchanged.
        assertEquals(WallpaperTarget.Theme(2, false), wallpaperTarget(app, wp, 2, false, 0, 0))
        // A chosen file that is missing falls back to the theme.
        for (mode in listOf(WallpaperMode.IMAGE, WallpaperMode.SLIDESHOW, WallpaperMode.VIDEO))
            assertEquals(WallpaperTarget.Theme(2, true), wallpaperTarget(app, wp.copy(mode = mode), 2, true, 0, 0))
        // The slide counter picks the slides in turn, whatever its value.
        val slides = (1L..3L).map { WallpaperStore.slideFor(app, it).apply { writeText("") }.path }
        // The counter is taken modulo 3 and wrapped to non-negative values: 3 gives 0, −1 gives 2
        // and 7 gives 1. The last argument, 5, is carried into each target.
        assertEquals(listOf(0, 1, 2, 0, 2, 1).map { WallpaperTarget.File(slides[it], 5) },
            listOf(0, 1, 2, 3, -1, 7).map { wallpaperTarget(app, wp.copy(mode = WallpaperMode.SLIDESHOW), 0, true, it, 5) })
        // Once the video file exists, video mode gives a Video target with the poster path and
        // carries the 4 through.
        WallpaperStore.video(app).writeText("")
        assertEquals(WallpaperTarget.Video(WallpaperStore.video(app).path, WallpaperStore.videoPoster(app).path, 4),
            wallpaperTarget(app, wp.copy(mode = WallpaperMode.VIDEO), 0, true, 0, 4))
        // The tile after the themes is black; a gradient out of range shows the nearest.
        runBlocking {
            // An index one past the last theme resolves to Black.
            assertEquals(WallpaperContent.Black, resolveWallpaper(app, WallpaperTarget.Theme(THEMES.size, true)))
            // Gradient index 99 is past the end and resolves to the last gradient.
            assertEquals(WallpaperContent.Grad(GRADIENTS.last()), resolveWallpaper(app, WallpaperTarget.Grad(99)))
        }
    }

    /**
     * Depth-first: each view is followed by all of its descendants.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
