package bh.prayerclocks

import android.content.Context

/** Import a picked gallery video and report how it went. */
suspend fun importVideoResult(context: Context, item: GalleryItem): WallpaperStore.VideoResult =
    WallpaperStore.importVideo(context, item.uri)
