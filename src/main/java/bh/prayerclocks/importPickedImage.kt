/*
 * Imports a picked image into dest, records its id as chosen, notifies the caller and switches the
 * wallpaper to slideshow mode. The busy flag stays true for the whole import.
 */
package bh.prayerclocks

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun importPickedImage(
    context: Context,
    item: GalleryItem,
    dest: File,
    onImported: () -> Unit,
    settings: WallpaperSettings,
    onSettings: (WallpaperSettings) -> Unit,
    busy: MutableState<Boolean>,
    chosen: MutableState<Set<Long>>,
) {
    busy.value = true
    val ok = WallpaperStore.importImage(context, item.uri, dest)
    if (ok) {
        // This is set addition, so importing the same item again leaves chosen unchanged.
        chosen.value = chosen.value + item.id
        onImported()
        // An imported picture switches the wallpaper to slideshow mode.
        if (settings.mode != WallpaperMode.SLIDESHOW) {
            onSettings(settings.copy(mode = WallpaperMode.SLIDESHOW))
        }
    }
    busy.value = false
}
