/*
 * Downloads the image at the wallpaper URL into WallpaperStore.single's target, returning success.
 */
package bh.prayerclocks

import android.content.Context

internal suspend fun downloadWallpaperImage(context: Context, wp: WallpaperSettings): Boolean =
    WallpaperStore.downloadImage(context, wp.url, WallpaperStore.single(context))
