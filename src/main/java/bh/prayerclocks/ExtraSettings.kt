/*
 * Holds a group of optional clock settings and round-trips them through SharedPreferences under
 * fixed string keys. save writes every field in one editor and applies it asynchronously. load
 * reads each key back with the constructor's own defaults, so any missing key gives the default
 * value.
 */
package bh.prayerclocks

import android.content.SharedPreferences

data class ExtraSettings(
    val jumuah: Boolean = false,
    val jumuahFixed: Int = -1,
    val khutbahMinutes: Int = DEFAULT_KHUTBAH_MINUTES,
    val azkar: Boolean = false,
    val azkarMinutes: Int = DEFAULT_AZKAR_MINUTES,
    val saver: Boolean = false,
    val iqamaHands: Boolean = true,
) {
    /**
     * Each key here must match the key read in load; renaming one on a single side silently resets
     * that setting to its default.
     */
    fun save(prefs: SharedPreferences) = prefs.edit()
        .putBoolean("jumuah", jumuah).putInt("jumuahFixed", jumuahFixed)
        .putInt("khutbahMinutes", khutbahMinutes).putBoolean("azkar", azkar)
        .putInt("azkarMinutes", azkarMinutes).putBoolean("saver", saver)
        .putBoolean("iqamaHands", iqamaHands)
        .apply()

    companion object {
        fun load(prefs: SharedPreferences) = ExtraSettings(
            jumuah = prefs.getBoolean("jumuah", false),
            jumuahFixed = prefs.getInt("jumuahFixed", -1),
            khutbahMinutes = prefs.getInt("khutbahMinutes", DEFAULT_KHUTBAH_MINUTES),
            azkar = prefs.getBoolean("azkar", false),
            azkarMinutes = prefs.getInt("azkarMinutes", DEFAULT_AZKAR_MINUTES),
            saver = prefs.getBoolean("saver", false),
            iqamaHands = prefs.getBoolean("iqamaHands", true),
        )
    }
}
