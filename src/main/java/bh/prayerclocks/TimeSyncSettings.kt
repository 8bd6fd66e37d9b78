package bh.prayerclocks

import android.content.SharedPreferences

// Whether LAN time sync is enabled and which endpoint it polls.

data class TimeSyncSettings(
    val on: Boolean = true,
    val url: String = DEFAULT_TIME_URL
) {
    fun save(prefs: SharedPreferences) {
        // apply() writes asynchronously.
        prefs.edit().putBoolean("timeSync", on).putString("timeUrl", url).apply()
    }

    companion object {
        /**
         * Missing keys fall back to sync on and the default URL.
         */
        fun load(prefs: SharedPreferences) = TimeSyncSettings(
            on = prefs.getBoolean("timeSync", true),
            url = prefs.getString("timeUrl", null) ?: DEFAULT_TIME_URL
        )
    }
}
