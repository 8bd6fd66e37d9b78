/*
 * Bundles the six wallpaper prefs into one value that round-trips through SharedPreferences. load
 * fills it from stored keys with defaults, and save writes every key back. load clamps only
 * gradient and dim into the GRADIENTS and DIM_LEVELS index ranges; slideMinutes and the URLs come
 * back as stored.
 */
package bh.prayerclocks

import android.content.SharedPreferences

/** The persisted wallpaper settings, in one value. */
data class WallpaperSettings(
    val mode: WallpaperMode = WallpaperMode.THEMES,
    val gradient: Int = 0,
    val slideMinutes: Int = 5,
    val dim: Int = 0,
    val url: String = "",
    val videoUrl: String = "",
) {
    /** Writes every wallpaper pref key. */
    fun save(p: SharedPreferences) {
        // All six puts share one editor, so apply stores them as one batch.
        p.edit()
            .putString("wpMode", mode.key)
            .putInt("wpGradient", gradient)
            .putInt("wpSlideMinutes", slideMinutes)
            .putInt("wpDim", dim)
            .putString("wpUrl", url)
            .putString("wpVideoUrl", videoUrl)
            .apply()
    }

    /**
     * A stored dim of -3 loads as 0, and a missing wpMode key reads as null, which of turns into
     * THEMES.
     */
    companion object {
        /** Reads every wallpaper pref key, clamping the gradient and dim indices. */
        fun load(p: SharedPreferences) = WallpaperSettings(
            mode = WallpaperMode.of(p.getString("wpMode", null)),
            gradient = p.getInt("wpGradient", 0).coerceIn(0, GRADIENTS.lastIndex),
            slideMinutes = p.getInt("wpSlideMinutes", 5),
            dim = p.getInt("wpDim", 0).coerceIn(0, DIM_LEVELS.lastIndex),
            url = p.getString("wpUrl", null) ?: "",
            videoUrl = p.getString("wpVideoUrl", null) ?: "",
        )
    }
}
