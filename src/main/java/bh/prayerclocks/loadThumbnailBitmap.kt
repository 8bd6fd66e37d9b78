/*
 * Decodes a slide's stored thumbnail file into a Compose ImageBitmap, or returns null if
 * decodeFile gives nothing.
 */
package bh.prayerclocks

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal fun loadThumbnailBitmap(context: Context, slide: Slide): ImageBitmap? =
    WallpaperStore.decodeFile(SlideStore.thumb(context, slide.id), 360)?.asImageBitmap()
