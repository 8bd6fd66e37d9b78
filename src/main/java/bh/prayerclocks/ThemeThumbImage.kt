package bh.prayerclocks

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes a bundled theme image for its thumbnail, or null when it can't be decoded. */
fun themeThumbImage(context: Context, res: Int): ImageBitmap? =
    WallpaperStore.decodeTheme(context, res, 16)?.asImageBitmap()
