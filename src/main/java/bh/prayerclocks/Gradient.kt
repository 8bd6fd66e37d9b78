package bh.prayerclocks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** A full-screen background. `radial` spreads the colours from near the top centre; otherwise
 *  it runs top-left to bottom-right. */
class Gradient(
    val arabic: String,
    val english: String,
    val colors: List<Color>,
    val radial: Boolean = false,
) {
    /**
     * Any language other than AR gets the English name.
     */
    fun name(lang: Lang) = if (lang == Lang.AR) arabic else english
    fun brush(size: Size): Brush {
        val w = size.width
        val h = size.height
        // Centre is at half width and 28% of height; radius is 85% of the longer side, so
        // 1080×1920 gives 1632.
        return if (radial) Brush.radialGradient(
            colors, center = Offset(w * 0.5f, h * 0.28f), radius = maxOf(w, h) * 0.85f,
        ) else Brush.linearGradient(colors, start = Offset.Zero, end = Offset(w, h))
    }
}
