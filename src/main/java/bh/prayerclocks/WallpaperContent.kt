package bh.prayerclocks

import androidx.compose.ui.graphics.ImageBitmap

/** What the wallpaper layer paints. */
sealed interface WallpaperContent {
    /** Theme image by resource id. */
    data class Theme(val res: Int) : WallpaperContent
    /** Generated background from [gradient]. */
    data class Grad(val gradient: Gradient) : WallpaperContent
    /** A custom picture with its [soft] variant. */
    data class Picture(val image: ImageBitmap, val soft: ImageBitmap) : WallpaperContent
    /** Video at [path]/[version]; [poster]/[soft] may be null. */
    data class Video(
        val path: String,
        val version: Int,
        val poster: ImageBitmap?,
        val soft: ImageBitmap?,
    ) : WallpaperContent
    /**
     * Carries no data, so every Black value is the same instance and compares equal.
     */
    data object Black : WallpaperContent
}
