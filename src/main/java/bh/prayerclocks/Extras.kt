/*
 * Builds the settings controls for iqama hands, Jumuah, azkar and the screen saver, plus the
 * full-screen views shown during azkar, the khutbah and saver mode. The settings section never
 * changes its input: each control passes an edited copy of ExtraSettings to onChange, so the
 * caller must store that copy for the new state to show. The three screens share FullScreen, which
 * swallows taps and derives a size unit from the screen's short side, and FitLine, which shrinks
 * centered text to fit a size given in that unit. Each screen also shows the current time from
 * wordTimeText, laid out left to right.
 */
package bh.prayerclocks

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// ===========================================================================
// UI PIECES: settings section for the extras, plus the full-screen
// time takeovers (azkar, khutbah, saver).
// ===========================================================================

@Composable
fun ExtraSettingsSection(lang: Lang, s: ExtraSettings, dhuhr: Int,
                         onChange: (ExtraSettings) -> Unit) {
    // label between a minus and a plus button, each disabled at its limit
    val stepper: @Composable (String, Boolean, Boolean, () -> Unit, () -> Unit) -> Unit =
        { label, canDown, canUp, onDown, onUp ->
            Row(Modifier.padding(start = 40.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDown, enabled = canDown) { Text("-") }
                Text(label)
                TextButton(onClick = onUp, enabled = canUp) { Text("+") }
            }
        }

    Text(Texts.iqamaHandsLabel(lang), Modifier.padding(top = 12.dp))
    CheckRow(Texts.iqamaHandsOn(lang), s.iqamaHands) { onChange(s.copy(iqamaHands = !s.iqamaHands)) }

    Text(Texts.jumuahLabel(lang), Modifier.padding(top = 12.dp))
    CheckRow(Texts.jumuahOn(lang), s.jumuah) { onChange(s.copy(jumuah = !s.jumuah)) }
    // The Jumuah options appear only while Jumuah is on. Hiding them leaves the stored fixed time
    // and khutbah length as they were.
    if (s.jumuah) {
        // A negative jumuahFixed means Jumuah follows the day's Dhuhr. Zero or more is a fixed
        // minute of the day.
        RadioRow(Texts.jumuahAtDhuhr(lang), s.jumuahFixed < 0) {
            onChange(s.copy(jumuahFixed = -1))
        }
        RadioRow(Texts.fixed(lang), s.jumuahFixed >= 0) {
            // Picking a fixed time starts from Dhuhr rounded up to the next multiple of five. For
            // example, dhuhr 733 (12:13) gives (737 / 5) * 5 = 735 (12:15). If a fixed time is
            // already set, the tap does nothing, so the chosen time is kept.
            if (s.jumuahFixed < 0) onChange(s.copy(jumuahFixed = ((dhuhr + 4) / 5) * 5))
        }
        if (s.jumuahFixed >= 0) {
            // The minute of the day is split into hour and minute for display, so 735 shows as
            // 12:15. Each step moves the time by 5 minutes. Minus works only above 600 (10:00) and
            // plus only below 840 (14:00).
            stepper(time12(lang, s.jumuahFixed / 60, s.jumuahFixed % 60).toString(),
                s.jumuahFixed > 600, s.jumuahFixed < 840,
                { onChange(s.copy(jumuahFixed = s.jumuahFixed - 5)) },
                { onChange(s.copy(jumuahFixed = s.jumuahFixed + 5)) })
        }
        Text(Texts.khutbahLength(lang), Modifier.padding(start = 40.dp), color = PANEL_DIM, fontSize = 15.sp)
        // The khutbah length moves in 5-minute steps. Minus works only above 10 and plus only
        // below 90.
        stepper("${s.khutbahMinutes} ${Texts.minutesUnit(lang)}",
            s.khutbahMinutes > 10, s.khutbahMinutes < 90,
            { onChange(s.copy(khutbahMinutes = s.khutbahMinutes - 5)) },
            { onChange(s.copy(khutbahMinutes = s.khutbahMinutes + 5)) })
    }

    Text(Texts.azkarLabel(lang), Modifier.padding(top = 12.dp))
    CheckRow(Texts.azkarOn(lang), s.azkar) { onChange(s.copy(azkar = !s.azkar)) }
    if (s.azkar) {
        // The azkar length moves one minute at a time. Minus works only above 3 and plus only
        // below 30.
        stepper("${s.azkarMinutes} ${Texts.minutesUnit(lang)}",
            s.azkarMinutes > 3, s.azkarMinutes < 30,
            { onChange(s.copy(azkarMinutes = s.azkarMinutes - 1)) },
            { onChange(s.copy(azkarMinutes = s.azkarMinutes + 1)) })
    }

    Text(Texts.saverLabel(lang), Modifier.padding(top = 12.dp))
    CheckRow(Texts.saverOn(lang), s.saver) { onChange(s.copy(saver = !s.saver)) }
    if (s.saver) {
        Text(Texts.saverHint(lang), Modifier.padding(start = 40.dp), color = PANEL_DIM, fontSize = 14.sp)
    }
}

/** Full-bleed overlay used for azkar / khutbah / saver. */
@Composable
private fun FullScreen(bg: Color, content: @Composable (unit: Dp) -> Unit) {
    // swallow taps so nothing underneath reacts while a full-screen view is up
    val noRipple = remember { MutableInteractionSource() }
    // The clickable has an empty handler and no indication. It consumes every tap without a
    // ripple, which keeps taps from reaching the screen behind.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(bg).clickable(interactionSource = noRipple, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        // base unit tied to the screen's short side
        val unit = minOf(maxWidth, maxHeight) / 18f
        // Every size in the content is a multiple of this unit, so layouts scale with the display.
        // For example, a 360dp short side gives a 20dp unit.
        content(unit)
    }
}

/** text that fits its row, shrinking if it must */
@Composable
private fun FitLine(text: String, color: Color, max: Dp, family: FontFamily?,
                    maxLines: Int = 1, modifier: Modifier = Modifier) {
    // The Dp cap is converted to sp at the current density. Auto-size then tries sizes from this
    // cap down to 30% of it, until the text fits in maxLines.
    val maxSp = with(LocalDensity.current) { max.toSp() }
    // The text fills 90% of the width and is centered. It is bold only when no font family is
    // given. It is forced right-to-left whenever an Arabic font is active; otherwise its direction
    // follows the content.
    BasicText(
        text,
        modifier = modifier.fillMaxWidth(0.9f),
        style = TextStyle(color = color, fontFamily = family,
            fontWeight = if (family == null) FontWeight.Bold else null,
            textAlign = TextAlign.Center,
            textDirection = if (LocalArabicFont.current != null)
                TextDirection.Rtl
            else TextDirection.Content),
        maxLines = maxLines,
        autoSize = TextAutoSize.StepBased(minFontSize = maxSp * 0.3f, maxFontSize = maxSp)
    )
}

/**
 * Shows one page of azkar for the prayer at screen.index. The gold title is on top, the main text
 * and notes fill the middle, and a grey clock sits at the bottom.
 */
@Composable
fun AzkarScreen(lang: Lang, screen: PrayerScreen.Azkar,
                pages: List<Pair<AzkarSet, List<String>>>, nowText: Time12) {
    // Returning early on an empty list also keeps the modulo below from dividing by zero.
    if (pages.isEmpty()) return
    // one page per 15 units of elapsed time, wrapping around
    val page = (screen.elapsed / AZKAR_PAGE_SECONDS) % pages.size
    // The page index grows by one every AZKAR_PAGE_SECONDS of elapsed time and wraps around. With
    // three pages, successive intervals show pages 0, 1, 2, 0 and so on.
    val (set, lines) = pages[page]
    // the active Arabic font
    val fontFam = LocalArabicFont.current
    FullScreen(Color(0xFF101418)) { unit ->
        Column(Modifier.fillMaxSize().padding(vertical = unit), horizontalAlignment = Alignment.CenterHorizontally) {
            FitLine(Texts.azkarTitle(lang, set, PRAYERS[screen.index]), GOLD, unit * 1.4f, fontFam)
            Column(Modifier.weight(1f).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(unit * 0.4f, Alignment.CenterVertically)) {
                // Lines without a leading "~" form the main text and keep their order. They are
                // joined into one block that uses the Quran font and shrinks as a whole.
                val mains = lines.filter { !it.startsWith("~") }
                // A line starting with "~" is a note. For example, "~x" is shown as "(x)" in
                // beige, below the main block.
                val notes = lines.filter { it.startsWith("~") }.map { "(${it.drop(1)})" }
                // main lines shrink to fit as one block; notes go line by line below
                FitLine(mains.joinToString("\n"), Color.White, unit * 2.2f, quranArabic,
                    maxLines = 12, modifier = Modifier.weight(1f, fill = false))
                notes.forEach { FitLine(it, BEIGE, unit * 1.1f, fontFam, maxLines = 2) }
            }
            // The clock is laid out left to right so its digits keep their order, even when the
            // Arabic right-to-left setting is active.
            BasicText(wordTimeText(nowText, lang, fontFam), style = TextStyle(
                color = Color(0xFF9A9A9A), fontSize = with(LocalDensity.current) { (unit * 1.4f).toSp() },
                fontWeight = FontWeight.Bold, textDirection = TextDirection.Ltr))
        }
    }
}

/**
 * Shows a black screen with a gold khutbah notice, a request for quiet and a large dim clock,
 * stacked in one centered column.
 */
@Composable
fun KhutbahScreen(lang: Lang, nowText: Time12) {
    val fontFam = LocalArabicFont.current
    FullScreen(Color.Black) { unit ->
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(unit * 0.8f)) {
            FitLine(Texts.khutbahNow(lang), GOLD, unit * 2.6f, fontFam)
            FitLine(Texts.khutbahQuiet(lang), Color(0xFFBFBFBF), unit * 1.4f, fontFam)
            BasicText(wordTimeText(nowText, lang, fontFam), style = TextStyle(
                color = Color(0xFF7A7A7A), fontSize = with(LocalDensity.current) { (unit * 3f).toSp() },
                fontWeight = FontWeight.Bold, textDirection = TextDirection.Ltr))
        }
    }
}

/**
 * Shows a dim clock, the Gregorian date and the next-prayer text as one block that drifts slowly
 * over a black screen.
 */
@Composable
fun SaverScreen(lang: Lang, nowText: Time12, date: LocalDate, next: String, minuteOfDay: Int) {
    val fontFam = LocalArabicFont.current
    FullScreen(Color.Black) { unit ->
        // drift the block around the screen
        val angle = (minuteOfDay % 12) * (PI / 6.0)
        // The angle moves 30 degrees each minute, cycling through 12 points on an ellipse that is
        // 0.6 units wide and 0.5 units tall. For example, minute 603 gives 603 % 12 = 3, an angle
        // of PI / 2, so dx = 0 and dy = 0.5. Each move is animated over 2000 ms.
        val dx by animateFloatAsState(targetValue = (cos(angle) * 0.6).toFloat(),
            animationSpec = tween(2000), label = "dx")
        val dy by animateFloatAsState(targetValue = (sin(angle) * 0.5).toFloat(),
            animationSpec = tween(2000), label = "dy")
        // The block is 18 units wide, which equals the screen's short side. The offset then shifts
        // it by at most 0.6 units sideways.
        Column(Modifier.offset(x = unit * dx, y = unit * dy).width(unit * 18f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(unit * 0.4f)) {
            BasicText(wordTimeText(nowText, lang, fontFam), style = TextStyle(
                color = Color(0xFF5A5A5A), fontSize = with(LocalDensity.current) { (unit * 3.4f).toSp() },
                fontWeight = FontWeight.Bold, textDirection = TextDirection.Ltr))
            FitLine(localDigits(Texts.gregorianLine(lang, date)), Color(0xFF444444), unit * 1.0f, fontFam)
            // The next line is drawn as given, in the same dim grey and size as the date.
            FitLine(next, Color(0xFF444444), unit * 1.0f, fontFam)
        }
    }
}

/** The Quran font (Amiri, bundled in res/font). */
private val quranArabic: FontFamily by lazy {
    // The font family is built only on first use and is then reused by every azkar page.
    FontFamily(Font(R.font.amiri_regular))
}
/**
 * The gold is used for the azkar and khutbah titles. The beige is used for the azkar notes.
 */
private val GOLD = Color(0xFFFFD966)
private val BEIGE = Color(0xFFDFCDB1)
