package bh.prayerclocks

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless: selections come from the parameters and changes leave through callbacks, so the
 * caller must pass the new value back for the marks to move.
 */
@Composable
private fun DisplaySection(
    lang: Lang,
    indicDigits: Boolean,
    onIndicDigits: (Boolean) -> Unit,
    rotation: Int,
    onRotation: (Int) -> Unit,
    onLang: (Lang) -> Unit,
    arabicFont: ArabicFont,
    onArabicFont: (ArabicFont) -> Unit,
    clockFace: ClockFace,
    onClockFace: (ClockFace) -> Unit,
) {
    // Language — one row per language; tapping switches only when it differs from the current one.
    Text(Texts.languageLabel(lang))
    RadioRow("العربية", lang == Lang.AR) { if (lang != Lang.AR) onLang(Lang.AR) }
    RadioRow("English", lang == Lang.EN) { if (lang != Lang.EN) onLang(Lang.EN) }

    // Digit style — Western or Arabic-Indic numerals.
    Text(Texts.digitsLabel(lang), modifier = Modifier.padding(top = 12.dp))
    // Unlike the language rows, these fire even when already selected, so onIndicDigits must
    // tolerate a repeated value.
    RadioRow("0123456789", !indicDigits) { onIndicDigits(false) }
    RadioRow("٠١٢٣٤٥٦٧٨٩", indicDigits) { onIndicDigits(true) }

    // Arabic typeface — one row per font, each label drawn in its own family.
    Text(Texts.fontLabel(lang), modifier = Modifier.padding(top = 12.dp))
    ArabicFont.entries.forEach { f ->
        Row(Modifier.fillMaxWidth().clickable { onArabicFont(f) }, verticalAlignment = Alignment.CenterVertically) {
            // onClick is null so the Row's clickable is the only tap target and the button just
            // shows state.
            RadioButton(selected = f == arabicFont, onClick = null)
            Text(f.label, fontFamily = f.family, fontSize = 20.sp)
        }
    }

    // Clock face — preview image and localized name for each face.
    Text(Texts.faceLabel(lang), modifier = Modifier.padding(top = 12.dp))
    ClockFace.entries.forEach { cf ->
        Row(Modifier.fillMaxWidth().clickable { onClockFace(cf) }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = cf == clockFace, onClick = null)
            Image(painterResource(cf.image), contentDescription = null, modifier = Modifier.size(40.dp))
            // Any language other than AR falls back to the English name.
            Text(if (lang == Lang.AR) cf.arabic else cf.english, fontSize = 18.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }

    // Screen rotation — options 0, 1 and -1.
    Text(Texts.rotationLabel(lang), modifier = Modifier.padding(top = 12.dp))
    // A rotation outside these three values leaves no row selected.
    for (option in listOf(0, 1, -1)) {
        Row(Modifier.fillMaxWidth().clickable { onRotation(option) }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = rotation == option, onClick = null)
            Text(Texts.rotationOption(lang, option), fontSize = 18.sp)
        }
    }
}
