/*
 * Holds the standby options and persists them in SharedPreferences: save writes each field under
 * its own key and load reads the same keys back, so a save followed by a load returns an equal
 * value.
 */
package bh.prayerclocks

import android.content.SharedPreferences

/** Persisted standby settings; standby is off by default. */
data class StandbySettings(
    val on: Boolean = false,
    val key: String = "",
    val sleepAfterIsha: Int = 90,
    val wakeBeforeFajr: Int = 20,
    val method: String = TV,
    val ip: String = "",
) {
    fun save(prefs: SharedPreferences) {
        prefs.edit()
            .putBoolean("standbyOn", on)
            .putString("standbyKey", key)
            .putInt("standbySleep", sleepAfterIsha)
            .putInt("standbyWake", wakeBeforeFajr)
            .putString("standbyMethod", method)
            .putString("standbyIp", ip)
            .apply()
    }

    companion object {
        /** The TV's IP control method. */
        const val TV = "sony"

        /**
         * Missing keys, or a stored null string, fall back to the constructor defaults, so empty
         * preferences load as StandbySettings().
         */
        fun load(prefs: SharedPreferences) = StandbySettings(
            on = prefs.getBoolean("standbyOn", false),
            key = prefs.getString("standbyKey", "") ?: "",
            sleepAfterIsha = prefs.getInt("standbySleep", 90),
            wakeBeforeFajr = prefs.getInt("standbyWake", 20),
            method = prefs.getString("standbyMethod", TV) ?: TV,
            ip = prefs.getString("standbyIp", "") ?: "",
        )
    }
}
