package bh.prayerclocks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The wallpaper content currently painted, or null. */
object WallpaperNow {
    /**
     * Null until first assigned; each assignment recomposes readers.
     */
    var content: WallpaperContent? by mutableStateOf(null)
}
