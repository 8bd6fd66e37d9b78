/*
 * Sets the produced state to galleryThumb's result for the item, passing 240 and the videos flag
 * through unchanged.
 */
package bh.prayerclocks

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun ProduceStateScope<ImageBitmap?>.loadGalleryThumb(
    context: Context,
    item: GalleryItem,
    videos: Boolean
) {
    value = galleryThumb(context, item.uri, 240, videos)
}
