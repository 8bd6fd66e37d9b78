package bh.prayerclocks

/** The five wallpaper modes. [key] is the persisted pref value. */
enum class WallpaperMode(val key: String) {
    /**
     * These keys are persisted, so renaming one makes saved values fall back to THEMES.
     */
    THEMES("themes"),
    GRADIENT("gradient"),
    IMAGE("image"),
    SLIDESHOW("slideshow"),
    VIDEO("video");

    companion object {
        /** Reads a persisted key, defaulting to [THEMES]. */
        fun of(key: String?): WallpaperMode = entries.firstOrNull { it.key == key } ?: THEMES
    }
}
