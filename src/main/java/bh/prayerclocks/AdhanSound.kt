/*
 * Holds the adhan sounds a user can pick for each prayer, with Arabic and English labels. choices
 * gives Fajr its own recordings, and load and save keep each pick under a key built from the
 * prayer's index.
 */
package bh.prayerclocks

import android.content.SharedPreferences

// Adhan sounds; `res` is the raw resource to play, or null for the plain beep.
enum class AdhanSound(val key: String, val res: Int?, private val ar: String, private val en: String) {
    BEEP("beep", null, "تنبيه صوتي", "Beep"),
    SHORT("short", R.raw.adhan_short, "أذان قصير", "Short adhan"),
    LONG("long", R.raw.adhan_long, "الأذان كاملاً", "Full adhan"),
    FAJR_SHORT("fajr_short", R.raw.adhan_fajr_short, "أذان الفجر القصير", "Short Fajr adhan"),
    FAJR_LONG("fajr_long", R.raw.adhan_fajr_long, "أذان الفجر كاملاً", "Full Fajr adhan");

    fun label(lang: Lang) = if (lang == Lang.AR) ar else en

    companion object {
        /** Fajr (index 0) has its own adhan. */
        fun choices(prayerIndex: Int) =
            if (prayerIndex == 0) listOf(BEEP, FAJR_SHORT, FAJR_LONG) else listOf(BEEP, SHORT, LONG)

        /**
         * A stored key that is not among this prayer's choices, or no key at all, gives BEEP. For
         * example, "short" stored for index 0 is not among Fajr's choices, so it loads as BEEP.
         */
        fun load(prefs: SharedPreferences, prayerIndex: Int) =
            choices(prayerIndex).firstOrNull { it.key == prefs.getString("adhanSound$prayerIndex", null) } ?: BEEP

        fun save(prefs: SharedPreferences, prayerIndex: Int, sound: AdhanSound) {
            prefs.edit().putString("adhanSound$prayerIndex", sound.key).apply()
        }
    }
}
