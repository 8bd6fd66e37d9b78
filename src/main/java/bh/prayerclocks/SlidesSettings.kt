package bh.prayerclocks

import android.content.SharedPreferences

/** How the slides show: whether at all, in which order, how long each one and the clocks
 *  between turns stay, and how the slides page is laid out. */
data class SlidesSettings(
    val on: Boolean = false,
    val random: Boolean = false,
    val seconds: Int = 10,
    val gapSeconds: Int = 60,
    val pages: Int = 1,
    val perPage: Int = 1,
) {
    fun save(prefs: SharedPreferences) = prefs.edit()
        .putBoolean("slidesOn", on).putBoolean("slidesRandom", random)
        .putInt("slidesSeconds", seconds).putInt("slidesGap", gapSeconds)
        .putInt("slidesPages", pages).putInt("slidesPerPage", perPage)
        .apply()

    companion object {
        /** Seconds a slide can stay on screen. */
        val SECONDS = listOf(5, 10, 15, 20, 30)
        /** Seconds the clocks show between two turns of slides. */
        val GAPS = listOf(30, 60, 120, 300, 600)

        fun load(prefs: SharedPreferences) = SlidesSettings(
            on = prefs.getBoolean("slidesOn", false),
            random = prefs.getBoolean("slidesRandom", false),
            seconds = prefs.getInt("slidesSeconds", 10),
            gapSeconds = prefs.getInt("slidesGap", 60),
            pages = prefs.getInt("slidesPages", 1),
            perPage = prefs.getInt("slidesPerPage", 1),
        )
    }
}
