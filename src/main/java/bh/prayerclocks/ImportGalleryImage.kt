/*
 * Imports a gallery item's image into WallpaperStore.single's target, returning success.
 */
package bh.prayerclocks

import android.content.Context

internal suspend fun importGalleryImage(context: Context, item: GalleryItem): Boolean =
    WallpaperStore.importImage(context, item.uri, WallpaperStore.single(context))
