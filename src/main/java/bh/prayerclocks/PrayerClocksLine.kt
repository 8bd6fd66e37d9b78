/*
 * Renders one centered text line whose font size and line height both come from a single Dp value,
 * converted by the caller-supplied sp function. Because no density handling happens here, the
 * caller's converter decides how the size maps to screen units.
 */
package bh.prayerclocks

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Centered line of text; bold is only applied when no Arabic font family is set.
 */
@Composable
internal fun PrayerClocksLine(
    text: String,
    color: Color,
    size: Dp,
    bold: Boolean,
    arabic: FontFamily?,
    sp: (Dp) -> TextUnit,
) {
    // Line height is 1.6 times the size, so size 20.dp gives sp(32.dp). Centered line-height
    // alignment with no trimming places the extra space evenly above and below the glyphs. The
    // line takes 88% of the parent's width.
    Text(
        text = text,
            textAlign = TextAlign.Center,
            color = color,
        fontSize = sp(size),
        fontWeight = if (bold && arabic == null) FontWeight.Bold else null,
        fontFamily = arabic,
        lineHeight = sp(size * 1.6f),
        modifier = Modifier.fillMaxWidth(0.88f),
        style = TextStyle(
            lineHeightStyle = LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None,
            ),
        ),
    )
}
