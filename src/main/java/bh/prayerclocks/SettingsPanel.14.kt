package bh.prayerclocks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Wallpaper category: background type, dimming, then the picker for the chosen type. */
@Composable
private fun WallpaperSection(
    lang: Lang,
    wp: WallpaperSettings,
    onWp: (WallpaperSettings) -> Unit,
    theme: Int,
    onTheme: (Int) -> Unit,
    onFiles: () -> Unit,
) {
    Text(tr(lang, "نوع الخلفية", "Background type"))
    // copy changes only mode, so the gradient and dim choices survive switching between types.
    for (m in WallpaperMode.entries) RadioRow(modeName(lang, m), wp.mode == m) { onWp(wp.copy(mode = m)) }

    Text(
        tr(lang, "تظليل الخلفية لوضوح الساعات", "Shade over the background, so the clocks stand out"),
        Modifier.padding(top = 12.dp)
    )
    Row {
        // The dim value saved is this list's index, 0 for None up to 3 for Strong, so reordering
        // the labels changes what stored values mean.
        listOf(
            tr(lang, "بدون", "None"),
            tr(lang, "خفيف", "Light"),
            tr(lang, "متوسط", "Medium"),
            tr(lang, "قوي", "Strong"),
        ).forEachIndexed { i, label ->
            Row(
                modifier = Modifier.clickable { onWp(wp.copy(dim = i)) }.padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so taps go only to the row's clickable, and the label also
                // counts as part of the touch target.
                RadioButton(selected = wp.dim == i, onClick = null)
                Text(label, fontSize = 17.sp)
            }
        }
    }
    Spacer(Modifier.height(12.dp))

    when (wp.mode) {
        // The picture choice goes through onTheme rather than wp, so it stays separate from the
        // wallpaper settings.
        WallpaperMode.THEMES -> {
            Text(tr(lang, "اختر صورة", "Choose a picture"))
            // The extra last tile is plain black.
            TileGrid(THEMES.size + 1, 150.dp) { i ->
                Tile(150.dp, 84.dp, i == theme, { onTheme(i) }) {
                    // theme runs from 0 to THEMES.size; the value THEMES.size selects the black
                    // tile.
                    if (i < THEMES.size) ThemeThumb(THEMES[i].first)
                    else Text(
                        tr(lang, "أسود", "Black"),
                        Modifier.align(Alignment.Center),
                        color = PANEL_DIM
                    )
                }
            }
        }
        WallpaperMode.GRADIENT -> {
            Text(tr(lang, "اختر تدرّجاً", "Choose a gradient"))
            TileGrid(GRADIENTS.size, 150.dp) { i ->
                val g = GRADIENTS[i]
                Tile(150.dp, 84.dp, i == wp.gradient, { onWp(wp.copy(gradient = i)) }) {
                    // The gradient is drawn first so the name sits on top of it.
                    Box(Modifier.fillMaxSize().drawBehind { drawRect(g.brush(size)) })
                    Text(
                        g.name(lang),
                        Modifier.align(Alignment.BottomCenter).padding(4.dp),
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }
        }
        WallpaperMode.IMAGE -> ImagePicker(lang, wp, onWp, onFiles)
        WallpaperMode.SLIDESHOW -> SlidePicker(lang, wp, onWp, onFiles)
        WallpaperMode.VIDEO -> VideoPicker(lang, wp, onWp, onFiles)
    }
}
