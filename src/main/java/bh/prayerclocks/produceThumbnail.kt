/*
 * Fills a produceState scope with a slide's thumbnail, doing the file decode on the IO dispatcher
 * so the main thread isn't blocked.
 */
package bh.prayerclocks

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ImageBitmap?>.produceThumbnail(context: Context, slide: Slide) {
    value = withContext(Dispatchers.IO) { loadThumbnailBitmap(context, slide) }
}
