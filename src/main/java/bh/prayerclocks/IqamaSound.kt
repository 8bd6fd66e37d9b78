/*
 * Lists the iqama alert sounds with Arabic and English labels, and saves and loads the chosen one
 * in shared preferences under "iqamaSound".
 */
package bh.prayerclocks

import android.content.SharedPreferences

// Iqama alert sounds; `res` is the raw resource to play, if any.
enum class IqamaSound(val key: String, val res: Int?, private val ar: String, private val en: String) {
    BEEP("beep", null, "تنبيه صوتي", "Beep"),
    SHORT("short", R.raw.iqama_short, "إقامة قصيرة", "Short iqama");

    fun label(lang: Lang) = if (lang == Lang.AR) ar else en

    companion object {
        /**
         * An unset preference, or one matching no entry's key, falls back to BEEP.
         */
        fun load(prefs: SharedPreferences) =
            entries.firstOrNull { it.key == prefs.getString("iqamaSound", null) } ?: BEEP
        fun save(prefs: SharedPreferences, sound: IqamaSound) {
            prefs.edit().putString("iqamaSound", sound.key).apply()
        }
    }
}
