package bh.prayerclocks

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em

/** Composable line renderer for the split rows:
 *  - [arabic] = null: default font family in bold.
 *  - otherwise: the [arabic] family at its normal weight.
 *  The text is centred and its font size auto-steps between 30% and 100% of the given size. */
private class FittedWordText(private val arabic: FontFamily?, private val sp: (Dp) -> TextUnit) {
    @Composable
    operator fun invoke(text: String, color: Color, size: Dp, lines: Int) {
        // E.g. size 20.dp steps the font between sp(6.dp) and sp(20.dp), using the largest size
        // that fits within lines rows at full width. lineHeight is 1.4em, so spacing shrinks with
        // the font. A null weight keeps the arabic family's normal weight.
        BasicText(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                color = color, fontWeight = if (arabic == null) FontWeight.Bold else null,
                fontFamily = arabic, textAlign = TextAlign.Center, lineHeight = 1.4.em
            ),
            maxLines = lines,
            autoSize = TextAutoSize.StepBased(minFontSize = sp(size * 0.3f), maxFontSize = sp(size))
        )
    }
}
