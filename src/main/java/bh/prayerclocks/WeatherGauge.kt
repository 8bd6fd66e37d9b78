/*
 * Draws a thermometer-shaped gauge for a temperature or humidity reading on a Compose canvas.
 * WeatherGauge maps the reading onto a 0 to 1 fraction of the minimum to maximum range and
 * animates that fraction. It then fills the tube up to the animated level with colours that
 * gaugeColors picks from the raw reading. The artwork is drawn in a fixed 180 by 600 space that is
 * scaled to fit. A null or non-finite reading leaves the tube empty and reports "unavailable" to
 * accessibility.
 */
package bh.prayerclocks

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.min

/**
 * Picks the colours from the raw value, not the normalised fraction, so the thresholds stay in °C
 * or percent whatever minimum and maximum are. For example, 27 °C falls in the third band (26 up
 * to 32). NaN fails every comparison and lands in the else branch.
 */
fun gaugeColors(kind: WeatherGaugeKind, value: Float): List<Color> = when (kind) {
    WeatherGaugeKind.Temperature -> when {
        value < 18f -> listOf(Color(0xFF2445FF), Color(0xFF008DFF), Color(0xFF00C8FF))
        value < 26f -> listOf(Color(0xFF00A651), Color(0xFF2BD16B), Color(0xFF7BE495))
        value < 32f -> listOf(Color(0xFFFFB000), Color(0xFFFFC94A), Color(0xFFFFE08A))
        value < 38f -> listOf(Color(0xFFFF4600), Color(0xFFFF7A00), Color(0xFFFFA000))
        else -> listOf(Color(0xFFFF0040), Color(0xFFFF2A1A), Color(0xFFFF6A00))
    }
    WeatherGaugeKind.Humidity -> when {
        value < 30f -> listOf(Color(0xFFFF9800), Color(0xFFFFB74D), Color(0xFFFFD180))
        value < 60f -> listOf(Color(0xFF00A651), Color(0xFF2BD16B), Color(0xFF7BE495))
        value < 75f -> listOf(Color(0xFF008DFF), Color(0xFF00B5FF), Color(0xFF00E7EF))
        else -> listOf(Color(0xFF1A237E), Color(0xFF2445FF), Color(0xFF008DFF))
    }
}

@Composable
fun WeatherGauge(
    value: Float?,
    kind: WeatherGaugeKind,
    modifier: Modifier = Modifier,
    minimum: Float = 0f,
    maximum: Float = if (kind == WeatherGaugeKind.Temperature) 50f else 100f,
    accessibilityLabel: String = if (kind == WeatherGaugeKind.Temperature) "Temperature" else "Humidity",
) {
    // Throws IllegalArgumentException for an empty, inverted or non-finite range, which also keeps
    // the divisor below from being zero.
    require(minimum.isFinite() && maximum.isFinite() && maximum > minimum)
    val readingIsFinite = value?.isFinite() == true
    // Example: 20 °C against the default 0 to 50 range gives 0.4. Readings outside the range clamp
    // to 0 or 1, and a missing reading targets 0, so the level drains.
    val target = if (readingIsFinite) ((value!! - minimum) / (maximum - minimum)).coerceIn(0f, 1f) else 0f
    // Eases toward each new target over 600 ms.
    val raised by animateFloatAsState(target, label = "Gauge level", animationSpec = tween(600))
    val unit = if (kind == WeatherGaugeKind.Temperature) "°C" else "%"

    Canvas(
        modifier = modifier
            .aspectRatio(0.3f)
            .semantics { contentDescription = "$accessibilityLabel: ${if (readingIsFinite) "$value $unit" else "unavailable"}" },
    ) {
        // Fit the fixed-size artwork into the canvas, centred.
        val artworkWidth = 180f
        val artworkHeight = 600f
        // Uses the smaller ratio so the whole artwork fits. For example, a 90 by 300 canvas gives
        // a scale of 0.5.
        val scale = min(size.width / artworkWidth, size.height / artworkHeight)
        // The centring offsets are in canvas pixels, while every drawing call inside uses artwork
        // units.
        withTransform({
            translate(
                left = (size.width - artworkWidth * scale) / 2f,
                top = (size.height - artworkHeight * scale) / 2f,
            )
            scale(scale, scale, pivot = Offset.Zero)
        }) {
            // The tube runs straight between x 45 and 109 from y 52 to 475 under a rounded cap,
            // then closes through the bulb down to y 580.
            val thermometer = Path().apply {
                moveTo(45f, 475f)
                lineTo(45f, 52f)
                cubicTo(45f, 8f, 109f, 8f, 109f, 52f)
                lineTo(109f, 475f)
                cubicTo(167f, 512f, 140f, 580f, 77f, 580f)
                cubicTo(14f, 580f, -13f, 512f, 45f, 475f)
                close()
            }
            drawPath(thermometer, Color.Black.copy(alpha = 0.18f), style = Stroke(width = 10f))
            drawPath(
                thermometer,
                Brush.horizontalGradient(
                    colors = listOf(Color.White.copy(alpha = 0.23f), Color.White.copy(alpha = 0.025f), Color.White.copy(alpha = 0.16f)),
                    startX = 30f,
                    endX = 125f,
                ),
            )
            // Clipping to the outline gives the liquid rectangle and the highlight the tube's
            // shape.
            clipPath(thermometer) {
                if (readingIsFinite) {
                    // The level moves from 475 (empty) up to 52 (full) as raised goes from 0 to 1,
                    // so 0.4 puts it at 305.8. The rectangle reaches 600, so the bulb stays
                    // filled.
                    val liquidTop = 475f - (423f * raised)
                    drawRect(
                        brush = Brush.verticalGradient(gaugeColors(kind, value!!), startY = 52f, endY = 580f),
                        topLeft = Offset(0f, liquidTop),
                        size = Size(160f, 600f - liquidTop),
                    )
                    // A thin oval marks the liquid surface.
                    drawOval(Color.White.copy(alpha = 0.16f), topLeft = Offset(45f, liquidTop - 3f), size = Size(64f, 6f))
                }
                // The glass highlight is drawn even when there is no reading.
                drawRoundRect(
                    brush = Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.50f), Color.Transparent), startX = 49f, endX = 61f),
                    topLeft = Offset(49f, 48f),
                    size = Size(12f, 430f),
                    cornerRadius = CornerRadius(6f, 6f),
                )
            }
            // Drawn after the clip so the rim and bulb shine sit above the liquid.
            drawPath(thermometer, Color.White.copy(alpha = 0.70f), style = Stroke(width = 2f))
            drawArc(Color.White.copy(alpha = 0.60f), startAngle = 145f, sweepAngle = 65f, useCenter = false, topLeft = Offset(29f, 484f), size = Size(96f, 86f), style = Stroke(width = 6f))
            // 31 ticks make 30 equal steps over the same 52 to 475 span the liquid uses, and every
            // fifth tick is long. The ticks ignore minimum and maximum.
            repeat(31) { index ->
                val y = 52f + (index * 423f / 30f)
                drawLine(
                    color = Color.White.copy(alpha = 0.92f),
                    start = Offset(126f, y),
                    end = Offset(if (index % 5 == 0) 151f else 137f, y),
                    strokeWidth = 1.8f,
                )
            }
        }
    }
}
