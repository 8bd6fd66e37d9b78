package bh.prayerclocks

import androidx.compose.ui.graphics.ImageBitmap

/** A mosque image and whether it is an icon. */
class MosqueArt(val image: ImageBitmap, val icon: Boolean)
