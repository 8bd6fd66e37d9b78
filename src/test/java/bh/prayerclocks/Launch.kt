package bh.prayerclocks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import androidx.compose.ui.semantics.SemanticsProperties
import android.os.Environment
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.LocalDateTime
import org.robolectric.shadows.ShadowStatFs

/** The app's context under Robolectric. */
val app: Context get() = ApplicationProvider.getApplicationContext()

/** Seeds the "settings" file (time sync off, so no run calls the LAN clock), sets the board's clock
 *  to [time] in Bahrain, and starts MainActivity the way the launcher does. */
fun launchAt(time: LocalDateTime, vararg values: Pair<String, Any>): ActivityScenario<MainActivity> {
    seed(*values)
    // Robolectric's native graphics fill their JNI class table on the first decode from a file
    // descriptor (one from bytes does not); a decode from a file here, on the test's thread, keeps
    // the app's first such decodes on several threads from racing to an abort.
    val png = File(app.cacheDir, "warm-up.png")
    png.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    FileInputStream(png).use { BitmapFactory.decodeFileDescriptor(it.fd) }
    deviceStorage()
    Clock.offsetMillis = 0
    Clock.shiftSeconds = Duration.between(LocalDateTime.now(BAHRAIN), time).seconds
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Gives the Robolectric device its data partition (its StatFs has none): 32 GB, 12 GB free. */
fun deviceStorage() = ShadowStatFs.registerStats(Environment.getDataDirectory(), 8_000_000, 3_000_000, 3_000_000)

/** Writes [values] into the settings; unless [keep], over a cleared file with time sync off. */
fun seed(vararg values: Pair<String, Any>, keep: Boolean = false) {
    val edit = settings(app).edit()
    if (!keep) edit.clear().putBoolean("timeSync", false)
    for ((k, v) in values) when (v) {
        is Boolean -> edit.putBoolean(k, v)
        is Int -> edit.putInt(k, v)
        else -> edit.putString(k, v.toString())
    }
    edit.commit()
}

/** Whether some node shows [text] exactly, or, with [part], within its text. */
fun ComposeTestRule.shows(text: String, part: Boolean = false) =
    onAllNodesWithText(text, substring = part).fetchSemanticsNodes().isNotEmpty()

/** Opens the settings panel with a tap on the board, then the section labelled [section]. */
fun ComposeTestRule.openPanel(section: String) {
    onRoot().performTouchInput { click(center) }
    tap(section)
}

/** Clicks the clickable node that shows [text] (scrolled into view), as a finger would. */
fun ComposeTestRule.tap(text: String, part: Boolean = false) {
    onNode(hasText(text, substring = part) and hasClickAction()).performScrollTo().performClick()
    waitForIdle()
}

/** Types [text] into the open text editor and presses Done. */
fun ComposeTestRule.typeInEditor(text: String) {
    onNode(hasSetTextAction()).performTextReplacement(text)
    onNode(hasText("Done") and hasClickAction()).performClick()
}

/** The texts on screen that start with [prefix]. */
fun ComposeTestRule.textsStarting(prefix: String): List<String> =
    onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }.filter { it.startsWith(prefix) }

/** What the activity's window shows now, drawn as the screen would. */
fun ActivityScenario<MainActivity>.screenshot(): Bitmap {
    lateinit var shot: Bitmap
    onActivity { a ->
        val view = a.window.decorView
        shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
    return shot
}
