package bh.prayerclocks

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// The gauge's time colouring: red for the last 90s, yellow for the second half of the window,
// green otherwise.
internal const val GAUGE_RED_SECONDS = 90
private val GAUGE_RED = Color(0xFFFF4D4D)
private val GAUGE_YELLOW = Color(0xFFF7C744)
private val GAUGE_GREEN = Color(0xFF3BE26B)

fun gaugeColour(until: Int, total: Int) = when {
    until <= GAUGE_RED_SECONDS -> GAUGE_RED
    // Integer halving means a 600s window turns yellow at 300s and red at 90s.
    until <= total / 2 -> GAUGE_YELLOW
    else -> GAUGE_GREEN
}

/**
 * Speedometer-style countdown for time-until-iqama. [until] is seconds remaining,
 * [total] the full window in seconds (at least 60). The whole gauge (arc, numbers, caption) is one
 * colour that warms as iqama nears; the progress arc shrinks as time runs out. One tick per minute,
 * labelled every 1, 2, 5 or 10 minutes depending on the window length.
 */
@Composable
fun IqamaGauge(lang: Lang, until: Int, total: Int, size: Dp, modifier: Modifier = Modifier) {
    val m = rememberTextMeasurer()
    val arabic = LocalArabicFont.current
    // One reusable paint for the progress-arc glow.
    val paint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
    }
    Canvas(modifier.size(size)) {
        val d = this.size.minDimension
        // The floor of 60 keeps the sweep fraction finite and gives at least one tick.
        val tot = total.coerceAtLeast(60)
        // Clamp out-of-range input to the window.
        val sec = until.coerceIn(0, tot)
        val col = gaugeColour(sec, tot)
        val cx = d / 2f
        val cy = d * 0.52f
        val rad = d * 0.43f
        // One tick per minute of the window.
        val ticks = (tot / 60f).roundToInt().coerceAtLeast(1)
        val f = sec.toFloat() / tot

        // Track + filled progress arc.
        val rectSize = rad * 2f
        drawArc(col.copy(alpha = 0.16f), 135f, 270f, false,
            topLeft = Offset(cx - rad, cy - rad), size = Size(rectSize, rectSize),
            style = Stroke(width = d * 0.06f, cap = StrokeCap.Round))
        val rIn = rad - d * 0.065f
        val inRect = rIn * 2f
        drawArc(col.copy(alpha = 0.45f), 135f, 270f, false,
            topLeft = Offset(cx - rIn, cy - rIn), size = Size(inRect, inRect),
            style = Stroke(width = d * 0.007f))
        // At zero remaining the glowing arc is skipped entirely; a round-capped zero sweep could
        // still leave a dot.
        if (f > 0f) {
            val arcRect = RectF(cx - rad, cy - rad, cx + rad, cy + rad)
            paint.color = col.toArgb()
            paint.strokeWidth = d * 0.06f
            paint.setShadowLayer(d * 0.035f, 0f, 0f, col.toArgb()) // bright neon glow
            // The glow comes from setShadowLayer on an Android Paint, so this arc is drawn on the
            // native canvas instead of through Compose drawArc.
            drawContext.canvas.nativeCanvas.drawArc(arcRect, 135f, f * 270f, false, paint)
        }

        // Minute ticks; major ticks get a number unless it would crowd the final label.
        val step = labelStep(ticks)
        for (i in 0..ticks) {
            // Angles start at 135° and sweep 270° clockwise in screen coordinates, which leaves
            // the gap at the bottom.
            val ang = Math.toRadians((135f + 270f * i / ticks).toDouble())
            val major = i % step == 0 || i == ticks
            val outer = rad - d * 0.085f
            val inner = outer - d * (if (major) 0.04f else 0.022f)
            // The small tolerance makes a tick sitting exactly on the progress fraction count as
            // lit despite float rounding.
            val lit = i.toFloat() / ticks <= f + 1e-6f
            val dir = Offset(cos(ang).toFloat(), sin(ang).toFloat())
            drawLine(col.copy(alpha = if (lit) 0.95f else 0.35f),
                Offset(cx, cy) + dir * outer, Offset(cx, cy) + dir * inner,
                strokeWidth = d * (if (major) 0.009f else 0.005f), cap = StrokeCap.Round)
            // A major tick gets a number only if it is the last tick or at least 0.6 of a step
            // before it, so two numbers never crowd the end. For example, with 17 ticks and a step
            // of 5, 15 is dropped (2 < 3) and 0, 5, 10 and 17 are shown.
            if (major && (i == ticks || (ticks - i) >= step * 0.6f)) { // keep clear of the final label
                val pos = Offset(cx, cy) + dir * (rad - d * 0.165f)
                drawGaugeText(
                    m, localDigits(i.toString()), pos, d * 0.052f, col.copy(alpha = if (lit) 1f else 0.45f),
                    FontFamily.Default, bold = true
                )
            }
        }

        // Rounding up means 1 to 60 seconds shows 1, and only 0 seconds shows 0.
        val mins = ceil(sec / 60f).toInt() // minutes left, rounded up
        drawGaugeText(m, localDigits(mins.toString()), Offset(cx, cy - d * 0.03f), d * 0.30f, col, FontFamily.Default, bold = true, glowColor = col)

        // Caption under the numeral, shrunk to fit its width.
        drawGaugeText(m, Texts.gaugeCaption(lang), Offset(cx, cy + d * 0.125f), d * 0.055f, col, arabic,
            bold = false, maxWidth = d * 0.30f)
        // Live M:SS readout.
        drawGaugeText(
            m, localDigits(String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)),
            Offset(cx, cy + d * 0.215f), d * 0.062f, Color.White.copy(alpha = 0.85f), FontFamily.Default, bold = true
        )

        // Total-minutes cue.
        val ofText = Texts.gaugeOf(lang, localDigits(ticks.toString()))
        val ofPt = d * 0.045f
        val ofW = d * 0.40f
        drawGaugeText(m, ofText, Offset(cx, cy + d * 0.33f), ofPt, col.copy(alpha = 0.8f), arabic,
            bold = false, maxWidth = ofW)
    }
}

private fun DrawScope.drawGaugeText(m: TextMeasurer, s: String, at: Offset, sizePx: Float, color: Color, family: FontFamily?, bold: Boolean = false, maxWidth: Float = Float.MAX_VALUE, glowColor: Color? = null) {
    fun lay(px: Float) = m.measure(s, gaugeTextStyle(bold, family, glowColor, color, sizePx, px))
    val natural = lay(sizePx)
    val w = natural.size.width
    // Text that is too wide is laid out again at a proportionally smaller size. A 200px-wide label
    // with maxWidth 150 is redone at 0.75 of sizePx.
    val fitted = if (w > maxWidth) lay(sizePx * maxWidth / w) else natural
    drawText(fitted, topLeft = Offset(at.x - fitted.size.width / 2f, at.y - fitted.size.height / 2f))
}

private fun DrawScope.gaugeTextStyle(bold: Boolean, family: FontFamily?, glowColor: Color?, color: Color, sizePx: Float, px: Float) = TextStyle(
    color = color,
    fontSize = (px / density / fontScale).sp,
    // Bold when asked for, or when no font family is given.
    fontWeight = if (bold || family == null) FontWeight.Bold else null,
    fontFamily = family,
    textDirection = TextDirection.Content,
    shadow = if (glowColor != null) Shadow(glowColor.copy(alpha = 0.6f), Offset.Zero, sizePx * 0.10f) else null
)

// Minutes between labelled ticks, denser for shorter windows.
private fun labelStep(totalMin: Int): Int = when {
    totalMin <= 8 -> 1
    totalMin <= 16 -> 2
    totalMin <= 40 -> 5
    else -> 10
}
