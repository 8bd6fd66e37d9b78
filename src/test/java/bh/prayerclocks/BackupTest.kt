/*
 * Robolectric tests of the settings backup, driven through the panel as a user would. A save
 * writes the whole settings file as JSON into the Downloads of the DeviceMedia provider. A fresh
 * launch with other settings then restores it, and the board shows the restored values. A file
 * with another name, or one chosen through the document picker that is not a backup, leaves the
 * settings untouched. launchAt seeds each run's settings, so the tests do not share them.
 */
package bh.prayerclocks

import android.app.Activity
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.IntentFilter
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val files = TemporaryFolder()
    private val morning = LocalDateTime.of(2026, 3, 10, 9, 30)
    private val prefs get() = settings(app)

    /**
     * Registers DeviceMedia under the media authority and empties it, so every test starts with no
     * downloads.
     */
    @Before fun deviceMedia() {
        Robolectric.setupContentProvider(DeviceMedia::class.java, "media")
        DeviceMedia.clear()
    }

    /** Opens the panel's Backup section, the last in the list. */
    private fun openBackup() {
        compose.onRoot().performTouchInput { click(center) }
        // Backup is the last section, so the list is scrolled until it is in view before the tap.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Backup"))
        compose.tap("Backup")
    }

    /**
     * Fires the click action directly, with no scrolling or idle wait; callers wait for the result
     * text themselves.
     */
    private fun press(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun waitFor(text: String) = compose.waitUntil(5000) { compose.shows(text) }

    @Test fun savedSettingsComeBackOnAFreshScreenAndTheBoardShowsThem() {
        val first = launchAt(morning, "lang" to "en", "title" to "East Mosque", "style" to "classic", "hijriAdjust" to -1,
            "wpMode" to "gradient", "ticker" to true, "notices" to "Welcome all")
        // A Long and a Float are written directly because seed stores only booleans, ints and
        // strings; commit makes them visible before the snapshot.
        prefs.edit().putLong("sample", 1_234_567_890_123L).putFloat("scale", 1.5f).commit()
        val saved = prefs.all
        openBackup()
        assertTrue(compose.shows("App version: ${BuildConfig.VERSION_NAME}"))
        press("💾  Save settings to Download")
        waitFor("✔ Saved to Downloads: PrayerClocks-settings.json")
        assertEquals(SettingsBackup.toJson(prefs), DeviceMedia.download(SettingsBackup.FILE_NAME)!!.readText())

        first.close()
        // Another screen: its own settings and no private copy; the backup is in its Downloads.
        File(app.getExternalFilesDir(null), SettingsBackup.FILE_NAME).delete()
        // launchAt clears the settings first, so this screen starts with only its own language and
        // title.
        launchAt(morning, "lang" to "en", "title" to "West Mosque")
        openBackup()
        press("↺  Restore saved settings")
        compose.waitUntil(5000) { compose.shows("East Mosque") && compose.shows("Welcome all", part = true) }
        // The restored settings match the first screen's exactly, the Long and the Float included.
        assertEquals(saved, prefs.all)
        val today = morning.toLocalDate()
        assertTrue(compose.shows(Texts.hijriLine(Lang.EN, today, hijriFor(today, -1)!!)))
        compose.waitUntil(5000) { WallpaperNow.content == WallpaperContent.Grad(GRADIENTS[0]) }
    }

    @Test fun aForeignOrMissingFileLeavesTheSettingsAsTheyWere() {
        // The device's document picker.
        val picker = ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(picker)
        // Gives the picker intent a matching activity so that the app's request is recorded.
        shadowOf(app.packageManager).addIntentFilterForActivity(picker,
            IntentFilter(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE); addDataType("*/*") })
        val foreign = files.newFile("other.json").apply { writeText("""{"theme": "dark"}""") }
        // The foreign file sits in Downloads under another name, so the plain restore cannot find
        // a backup by name.
        val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, DeviceMedia.add("downloads", foreign))
        val scenario = launchAt(morning, "lang" to "en", "title" to "East Mosque")
        val before = prefs.all
        openBackup()
        press("↺  Restore saved settings")
        waitFor("No PrayerClocks-settings.json found.")
        assertEquals(before, prefs.all)

        press("📂  Choose a backup file…")
        scenario.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            // Answers the picker as if the user had chosen the foreign file.
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitFor("That file isn't a settings backup.")
        assertEquals(before, prefs.all)
        assertTrue(compose.shows("East Mosque"))
    }
}
