package bh.prayerclocks

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** The Arabic typefaces the board offers; the entry's name is what the settings store. */
enum class ArabicFont(val label: String, val family: FontFamily) {
    AMIRI("أميري", FontFamily(Font(R.font.amiri_regular))),
    SULTAN("سلطان", FontFamily(Font(R.font.sf_sultan_black))),
    STC("STC", FontFamily(Font(R.font.stc_regular))),
    NASKH("نسخ", FontFamily(Font(R.font.free_serif_bold)));

    companion object {
        fun of(name: String?) = entries.firstOrNull { it.name == name } ?: AMIRI
    }
}

/** The Arabic font in use, or null while the board is in English. */
val LocalArabicFont: ProvidableCompositionLocal<FontFamily?> = staticCompositionLocalOf { null }

/** Keeps light text readable over any wallpaper. */
val TEXT_SHADOW = Shadow(Color.Black.copy(alpha = 0.7f), Offset(2f, 2f), 6f)
