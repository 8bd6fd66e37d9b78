/*
 * Starts the mosque board and keeps the screen on while it is visible, and can show the board over
 * the lock screen. BootReceiver sets the alarms again after a reboot and may reopen the board.
 * Pref holds one setting as Compose state and writes it back to SharedPreferences. AppSettings
 * builds one Pref per setting key, so the panel reads and changes settings through these objects.
 */
package bh.prayerclocks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The mosque screen: the board, and the settings panel over it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Standby's wake brings the board back over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true) }
        // Runs before setContent, so the first composition already sees what seeding stored.
        Mosques.seedFirstMosque(this, settings(this))
        Standby.schedule(this)
        SlideServer.start(this)
        setContent { PrayerClocksApp() }
    }

    override fun onStart() {
        super.onStart()
        // True only between onStart and onStop, which is while the board is visible.
        AdhanAlarm.boardShown = true
    }

    override fun onStop() {
        super.onStop()
        AdhanAlarm.boardShown = false
    }
}

/** After a reboot: sets the alarms again and, with auto-start on, opens the board. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        refreshWidgetAndAlarm(context)
        Standby.schedule(context)
        // Reads the same "autoStart" key that AppSettings.autoStart writes.
        if (settings(context).getBoolean("autoStart", false)) {
            // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/** A setting held as Compose state and written back on every change. */
internal class Pref<T>(initial: T, private val write: (T) -> Unit) {
    var value by mutableStateOf(initial)
    /**
     * Only set persists the value. Assigning value directly changes the state but not the stored
     * value.
     */
    val set: (T) -> Unit = { value = it; write(it) }
}

private fun SharedPreferences.bool(key: String, def: Boolean) = Pref(getBoolean(key, def)) { edit().putBoolean(key, it).apply() }
private fun SharedPreferences.int(key: String, def: Int) = Pref(getInt(key, def)) { edit().putInt(key, it).apply() }
/**
 * A missing key, or a stored null, falls back to def.
 */
private fun SharedPreferences.str(key: String, def: String) = Pref(getString(key, null) ?: def) { edit().putString(key, it).apply() }

/** Every setting of the board and the panel, read from the "settings" file. */
internal class AppSettings(val prefs: SharedPreferences) {
    val lang = prefs.str("lang", "ar")
    val title = prefs.str("title", Texts.DEFAULT_TITLE)
    val style = prefs.str("style", "clocks")
    val showPicture = prefs.bool("showPicture", true)
    val indicDigits = prefs.bool("indicDigits", false)
    val arabicFont = prefs.str("arabicFont", ArabicFont.AMIRI.name)
    val clockFace = prefs.str("clockFace", ClockFace.CLASSIC.key)
    val rotation = prefs.int("rotation", 0)
    val hijriAdjust = prefs.int("hijriAdjust", 0)
    val ghurubi = prefs.bool("ghurubi", false)
    val showAdhanIqama = prefs.bool("showAdhanIqama", true)
    val showPraying = prefs.bool("showPraying", true)
    val ticker = prefs.bool("ticker", false)
    val notices = prefs.str("notices", "")
    val showVerses = prefs.bool("showVerses", false)
    val verses = prefs.str("verses", "")
    val sound = prefs.bool("sound", false)
    val autoStart = prefs.bool("autoStart", false)
    val theme = prefs.int("theme", 0)
    val deviceInfo = prefs.bool("deviceInfo", false)
    val mosqueId = prefs.str("mosqueId", Mosques.DEFAULT_ID)
    /**
     * This Pref's write does nothing. setIqama is the call that saves an iqama entry.
     */
    val iqama = Pref(loadIqama(prefs)) { }
    /**
     * Five entries, read from keys prayerMinutes0 to prayerMinutes4, each defaulting to the same
     * index of DEFAULT_PRAYER_MINUTES. The write stores every entry, one apply per key.
     */
    val prayerMinutes = Pref(List(5) { prefs.getInt("prayerMinutes$it", DEFAULT_PRAYER_MINUTES[it]) }) { list ->
        list.forEachIndexed { i, m -> prefs.edit().putInt("prayerMinutes$i", m).apply() }
    }
    val extras = Pref(ExtraSettings.load(prefs)) { it.save(prefs) }
    val wallpaper = Pref(WallpaperSettings.load(prefs)) { it.save(prefs) }
    val weather = Pref(WeatherSettings.load(prefs)) { it.save(prefs) }
    val timeSync = Pref(TimeSyncSettings.load(prefs)) { it.save(prefs) }
    val slides = Pref(SlidesSettings.load(prefs)) { it.save(prefs) }

    fun setIqama(i: Int, s: IqamaSetting) {
        saveIqama(prefs, i, s)
        // Replaces the list with a copy where only index i changes. For example, i = 2 swaps the
        // third entry. An i outside the list throws after the save has already run.
        iqama.value = iqama.value.toMutableList().also { it[i] = s }
    }
}
