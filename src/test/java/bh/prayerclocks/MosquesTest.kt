/*
 * Robolectric tests of the mosque picker and the Mosques helpers. The UI tests open the picker
 * from the board, search and pick, sort by a simulated GPS fix, and open a mosque's info page with
 * its map, share and directions intents. The other tests feed fixed inputs to Mosques.parse,
 * normalize and search and to NearbyMosques.distanceText. Native graphics mode lets the map test
 * read real pixels from a screenshot of the window.
 */
package bh.prayerclocks

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MosquesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val morning = LocalDateTime.of(2026, 3, 10, 9, 30)

    /** Opens the panel with a tap and its mosque row, as a user does. */
    private fun openPicker() {
        compose.onRoot().performTouchInput { click(center) }
        compose.onAllNodesWithText("Mosque").onFirst().performClick()
        compose.onNodeWithText("Choose the mosque").performClick()
        compose.waitForIdle()
    }

    private fun top(text: String) = compose.onNodeWithText(text).getBoundsInRoot().top

    @Test fun pickerSearchesAndThePickedMosqueIsStoredAndOnTheBoard() {
        launchAt(morning, "lang" to "en")
        openPicker()
        assertTrue(compose.shows("5 mosques"))
        // An Arabic query narrows the five mosques to one.
        compose.onNode(hasSetTextAction()).performTextInput("ابو")
        assertTrue(compose.shows("1 mosques"))
        compose.onNodeWithText("Abu Saleh Mosque").performClick()
        val prefs = settings(app)
        assertEquals("c3d5e7f9a1b3c5d7e9f1a3b5", prefs.getString("mosqueId", null))
        assertEquals("Abu Saleh Mosque", prefs.getString("title", null))
        // Picking stores the mosque's iqama settings too: Fajr is fixed at 300 minutes after
        // midnight, which the board then shows as 05:00.
        assertEquals(IqamaSetting(true, 15, 300), loadIqama(prefs)[0])
        compose.onNodeWithText("Done").performClick()
        compose.onAllNodesWithText("Close").onFirst().performClick()
        compose.waitForIdle()
        assertTrue(compose.shows("Abu Saleh Mosque"))
        assertTrue(compose.shows("Iqama 05:00"))
    }

    @Test fun pickerAsksForTheLocationAndListsTheNearestFirst() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 26.118; longitude = 50.5; accuracy = 10f; time = System.currentTimeMillis()
        })
        val scenario = launchAt(morning, "lang" to "en")
        openPicker()
        compose.onNodeWithText("📍 Mosques near me").performClick()
        scenario.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
            // The test grants the requested permissions and delivers the result to the activity
            // itself, as the system would after the user allows.
            shadowOf(a.application).grantPermissions(*asked.requestedPermissions)
            @Suppress("DEPRECATION")
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        compose.waitForIdle()
        // The list keeps its first row in view as it reorders; the user scrolls back to the top.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Al Rayhan Mosque", substring = true))).performScrollToIndex(0)
        // The nearest mosque is listed with its distance from the simulated fix.
        assertTrue(compose.shows("📍 330 m"))
        assertTrue(top("Abu Saleh Mosque") < top("Al Furqan Mosque"))
    }

    @Test fun mosqueInfoShowsTheDetailsAMapOfTilesAndSharesAndDirects() {
        // Points the tile address at a local test server through a system property.
        System.setProperty("bh.prayerclocks.tiles", "http://127.0.0.1:${startTileServer()}")
        val scenario = launchAt(morning, "lang" to "en", "mosqueId" to "n2")
        openPicker()
        compose.onNodeWithText("Al Rayhan Mosque").performClick()
        compose.waitForIdle()
        for (t in listOf("Manama", "Capital", "Friday mosque", "Ahmed Salem",
                "Iqama: FAJR 20 · DHUHR 15 · ASR 20 · MAGHRIB 10 · ISHA 15")) assertTrue(t, compose.shows(t))
        // The map box is blank (0xFFE5E3DF) until its tiles are drawn; look just above its attribution.
        val credit = compose.onNodeWithText("© OpenStreetMap", useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
        compose.waitUntil(10_000) {
            scenario.screenshot().getPixel(credit.left.toInt() + 10, credit.top.toInt() - 10) != 0xFFE5E3DF.toInt()
        }

        // Records activities started from the application, so each button's intent can be read in
        // turn.
        val started = shadowOf(app as Application)
        compose.onNodeWithText("Share").performClick()
        // The share intent arrives wrapped in a chooser, so the test reads the inner intent from
        // its extra.
        val share = started.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/m/${Mosques.DEFAULT_ID}/"))
        compose.onNodeWithText("Directions in Google Maps").performClick()
        assertEquals("google.navigation:q=26.2285,50.586", started.nextStartedActivity.dataString)
        compose.onNodeWithText("Open in Maps").performClick()
        // The geo URI repeats the coordinates in its query with the name as a label, a space
        // encoded as %20.
        assertEquals("geo:26.2285,50.586?q=26.2285,50.586(Al%20Rayhan%20Mosque)", started.nextStartedActivity.dataString)
    }

    @Test fun parseReadsTheArrayLayout() {
        val (noor, salam) = Mosques.parse("""{"mosques": [
            ["النور", "Al Noor", 26.1, 50.5, "عالي", "Aali", "jami", [10, 0, 0, 0, 5], "2025-01-01", 1,
             "علي", "Ali", "k1", "capital", ["6:05", "6", null, "6:05:00", "x:10"]],
            ["السلام", "Al Salam", null, null, "", "", "masjid", [0, 0, 0, 0, 0], null, null, null, null, "", null, null]
        ]}""")
        // The first row's key k1 becomes the id. Its times turn 6:05 into 365 minutes (6 × 60 +
        // 5), while a bare hour, null, a time with seconds and a non-number each give -1.
        assertEquals(Mosque("k1", "النور", "Al Noor", "عالي", "Aali", true, listOf(10, 0, 0, 0, 5), true, true,
            26.1, 50.5, "علي", "Ali", "capital", "2025-01-01", listOf(365, -1, -1, -1, -1)), noor)
        // A row with no key gets the id n1, and its null coordinates and details fall back to the
        // constructor's defaults.
        assertEquals(Mosque("n1", "السلام", "Al Salam", "", "", false, listOf(0, 0, 0, 0, 0), false, false), salam)
        // Iqama settings pair each relative minute with its parsed fixed time: 10 with 365 for
        // Fajr, fixed; 5 with -1 for Isha, not fixed.
        assertEquals(IqamaSetting(true, 10, 365), noor.iqamaSettings()!![0])
        assertEquals(IqamaSetting(false, 5, -1), noor.iqamaSettings()!![4])
        // A row with all-zero minutes and no times yields no settings.
        assertNull(salam.iqamaSettings())
    }

    @Test fun searchFoldsArabicAndRanksNamePrefixThenNameThenArea() {
        // Normalizing trims the text, drops the short vowel and the stretching stroke, and turns a
        // hamza-seated alef into a plain one.
        assertEquals("ابو صالح", Mosques.normalize(" أَبو صالـح "))
        // Ta marbuta folds to ha, and alef maqsura folds to ya.
        assertEquals("مدرسه علي", Mosques.normalize("مدرسة على"))
        fun m(id: String, ar: String, en: String, area: String) = Mosque(id, ar, en, "", area, false, null, false, false)
        val list = listOf(m("1", "بلال", "Bilal", "Sanad"), m("2", "الهدى", "Alhuda", "Riffa"),
            m("3", "نور", "Noor", "Old Huda"), m("4", "الهدى", "Huda Centre", "Riffa"))
        // A blank query returns the list as given.
        assertEquals(list, Mosques.search(list, " "))
        // HUDA matches regardless of case: the name starting with it comes first, then the name
        // containing it, then the mosque with it only in its area.
        assertEquals(listOf("4", "2", "3"), Mosques.search(list, "HUDA").map { it.id })
        // A query led by the Arabic word for mosque still finds only the first mosque, whose
        // Arabic name starts with the letter that follows.
        assertEquals(listOf("1"), Mosques.search(list, "مسجد ب").map { it.id })
    }

    @Test fun distanceTextRoundsMetresDownAndKilometresToOneDecimalBelowTen() {
        Digits.indic = false
        // 987.6 m is shown as 980 m, rounded down to tens.
        assertEquals("980 m", NearbyMosques.distanceText(Lang.EN, 987.6f))
        // Below 10 km one decimal is kept: 1234 m gives 1.2 km, while 12,345 m drops the decimal
        // and gives 12 km.
        assertEquals("1.2 km", NearbyMosques.distanceText(Lang.EN, 1234f))
        assertEquals("12 km", NearbyMosques.distanceText(Lang.EN, 12_345f))
        assertEquals("980 م", NearbyMosques.distanceText(Lang.AR, 987.6f))
        assertEquals("1.2 كم", NearbyMosques.distanceText(Lang.AR, 1234f))
    }
}
