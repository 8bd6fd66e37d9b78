package bh.prayerclocks

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start: runs [StartRun] in Robolectric, the app's host here. */
object Start {
    @JvmStatic fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Launches MainActivity as Android does, lets the clock run, prints the board's text and writes
 *  target/board.png. Named so that the test run leaves it out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        // The outside hosts are stand-ins from stubs/ on this machine; the settings point at them.
        val hosts = mutableListOf<Pair<String, Any>>()
        hosts += "standbyIp" to "127.0.0.1:${BraviaTv("0000").start()}"
        hosts += "standbyKey" to "0000"
        System.setProperty("bh.prayerclocks.weather",
            "http://127.0.0.1:${startWeatherService(File("stubs/weather-readings.csv"))}/v1/forecast")
        hosts += "weather" to true
        hosts += "sensor" to true
        hosts += "sensorUrl" to "http://127.0.0.1:${startSensorDevice(File("stubs/sensor-readings.txt"))}/api/sensor"
        hosts += "timeUrl" to "http://127.0.0.1:${startTimeDevice(0)}/api/time"
        System.setProperty("bh.prayerclocks.tiles", "http://127.0.0.1:${startTileServer()}")
        // The online slide board, with no mosque on it yet.
        System.setProperty("bh.prayerclocks.slides", "http://127.0.0.1:${SlideBoard(Files.createTempDirectory("board").toFile()).start()}/")
        // The device's pictures and a picture address for the background: one of the app's pictures,
        // listed in the media store and served by the file server.
        Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val pictures = Files.createTempDirectory("pictures").toFile()
        val picture = File(pictures, "picture.jpg")
        picture.outputStream().use { BitmapFactory.decodeResource(app.resources, THEMES[7].first).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        DeviceMedia.add("images", picture)
        hosts += "wpUrl" to "http://127.0.0.1:${startFileServer(pictures)}/picture.jpg"
        seed(*hosts.toTypedArray(), keep = true)
        deviceStorage()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        repeat(3) {
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
        println("== The board ==")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        File("target/board.png").outputStream().use { scenario.screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: target/board.png ==")
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap(::texts)
}
