package bh.prayerclocks

import android.content.Context

/** Download an online video wallpaper to the device. */
suspend fun downloadVideoResult(context: Context, wp: WallpaperSettings): WallpaperStore.VideoResult =
    WallpaperStore.downloadVideo(context, wp.videoUrl)
