/*
 * Each target compares by its fields as a data class, so a different version makes a different
 * target even at the same path.
 */
package bh.prayerclocks

/** Identifies a wallpaper source by value. */
sealed interface WallpaperTarget {
    data class Theme(val index: Int, val landscape: Boolean) : WallpaperTarget
    data class Grad(val index: Int) : WallpaperTarget
    data class File(val path: String, val version: Int) : WallpaperTarget
    data class Video(val path: String, val poster: String, val version: Int) : WallpaperTarget
}
