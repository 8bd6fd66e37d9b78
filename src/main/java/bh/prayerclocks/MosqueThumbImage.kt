/*
 * Loads a mosque's thumbnail bitmap through Mosques.picture, which may return null.
 */
package bh.prayerclocks

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun mosqueThumbImage(context: Context, m: Mosque): ImageBitmap? =
    Mosques.picture(context, m, 200, false)
