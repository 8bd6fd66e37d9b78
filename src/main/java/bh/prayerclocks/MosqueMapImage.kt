package bh.prayerclocks

import androidx.compose.ui.graphics.ImageBitmap

// Map image for the given coordinates; null if building it fails.
internal fun loadMosqueMapImage(lat: Double, lon: Double): ImageBitmap? = runCatching { osmMap(lat, lon) }.getOrNull()
