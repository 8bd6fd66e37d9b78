/*
 * Draws a weather icon for a Sky value: WeatherIcon picks a scene for the sky and builds it from
 * shared helpers on one Canvas. The helpers draw in this order of roles: cloud gets its outline
 * from cloudPath and paints a shadow and then a gradient fill, sun and moon draw a faint halo
 * under their body, and flake draws one snowflake. Each later draw call paints over earlier ones,
 * so every branch draws its background shapes first. The day flag only matters for CLEAR and
 * PARTLY, where it chooses sun or moon.
 */
package bh.prayerclocks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.cos
import kotlin.math.sin

// A tiny vector weather icon. Drawn in a 100×80 design space then scaled to the
// composable's bounds (aspect 1.25).

private val LIGHT_CLOUD = listOf(Color(0xFFFFFFFF), Color(0xFFD9E3EC))
private val PALE_CLOUD = listOf(Color(0xFFD5DCE2), Color(0xFFA9B3BC))
private val DARK_CLOUD = listOf(Color(0xFF808A97), Color(0xFF474F5A))
private val BACK_CLOUD = listOf(Color(0xFFA4ADB7), Color(0xFF7B848F))

private val SUN = listOf(Color(0xFFFFEB99), Color(0xFFFFB52E))
private val RAIN_BLUE = Color(0xFF7CC0FF)
private val BOLT_GOLD = Color(0xFFFFD54A)

@Composable
fun WeatherIcon(
    sky: Sky,
    day: Boolean,
    lang: Lang,
    modifier: Modifier = Modifier,
) = Canvas(
    modifier
        .aspectRatio(100f / 80f)
        .semantics { contentDescription = sky.name(lang) },
) {
    // The smaller axis scale is used so the whole design fits. For example, a 200×120 canvas gives
    // base = min(2, 1.5) = 1.5, so the design fills 150×120 and dx = (200 - 150) / 2 = 25.
    val base = minOf(size.width / 100f, size.height / 80f)
    // dst = (size.width - 100*base)/2 + base*s, i.e. center the 100×80 design.
    val dx = (size.width - 100f * base) / 2f
    val dy = (size.height - 80f * base) / 2f
    // A design point p lands at (dx, dy) + base·p. Radii and stroke widths below are in design
    // units too, so they scale along with the shapes.
    withTransform({
        translate(dx, dy)
        scale(base, base, Offset.Zero)
    }) {
        when (sky) {
            // The cloud is drawn after the sun or moon so it covers part of it.
            Sky.CLEAR -> {
                if (day) sun(46f, 36f, 17f) else moon(46f, 36f, 16f, stars = true)
                cloud(70f, 58f, 34f, LIGHT_CLOUD)
            }

            Sky.PARTLY -> {
                if (day) sun(34f, 28f, 13f) else moon(34f, 28f, 13f, stars = false)
                cloud(56f, 46f, 58f, LIGHT_CLOUD)
            }

            // The lighter back cloud is drawn first so the larger dark cloud overlaps it.
            Sky.CLOUDY -> {
                cloud(66f, 30f, 44f, BACK_CLOUD)
                cloud(45f, 44f, 66f, DARK_CLOUD)
            }

            Sky.FOG -> {
                cloud(50f, 30f, 60f, PALE_CLOUD)
                // Each Triple is destructured as (y, x0, x1), with y first.
                listOf(Triple(58f, 22f, 78f), Triple(66f, 30f, 84f), Triple(74f, 18f, 66f)).forEach { (y, x0, x1) ->
                    drawLine(
                        Color(0xD9DCE3EA),
                        Offset(x0, y),
                        Offset(x1, y),
                        strokeWidth = 4.5f,
                        cap = StrokeCap.Round,
                    )
                }
            }

            Sky.DRIZZLE -> {
                cloud(50f, 32f, 66f, DARK_CLOUD)
                // These are the same five positions that SNOW uses for its flakes.
                listOf(34f to 62f, 50f to 68f, 66f to 62f, 42f to 76f, 58f to 76f).forEach { dot ->
                    drawCircle(RAIN_BLUE, 2.6f, Offset(dot.first, dot.second))
                }
            }

            Sky.RAIN -> {
                cloud(50f, 30f, 66f, DARK_CLOUD)
                // Each streak slants 6 units left over 18 units down.
                listOf(32f, 46f, 60f, 74f).forEach { xr ->
                    drawLine(
                        RAIN_BLUE,
                        Offset(xr, 58f),
                        Offset(xr - 6f, 76f),
                        strokeWidth = 3.6f,
                        cap = StrokeCap.Round,
                    )
                }
            }

            Sky.SNOW -> {
                cloud(50f, 30f, 66f, PALE_CLOUD)
                listOf(34f to 62f, 50f to 68f, 66f to 62f, 42f to 76f, 58f to 76f).forEach { dot ->
                    flake(dot.first, dot.second)
                }
            }

            Sky.THUNDER -> {
                cloud(50f, 30f, 66f, DARK_CLOUD)
                drawLine(RAIN_BLUE, Offset(30f, 58f), Offset(25f, 72f), strokeWidth = 3.4f, cap = StrokeCap.Round)
                drawLine(RAIN_BLUE, Offset(72f, 58f), Offset(67f, 72f), strokeWidth = 3.4f, cap = StrokeCap.Round)
                // The bolt is a closed seven-point polygon filled in gold, drawn after the rain so
                // it sits on top.
                drawPath(
                    Path().apply {
                        moveTo(54f, 50f)
                        lineTo(42f, 66f)
                        lineTo(50f, 66f)
                        lineTo(45f, 79f)
                        lineTo(60f, 61f)
                        lineTo(52f, 61f)
                        lineTo(57f, 50f)
                        close()
                    },
                    BOLT_GOLD,
                )
            }
        }
    }
}

/**
 * All sizes are fractions of s. For s = 66 at cx = 50, the base spans x 19.64 to 80.36.
 * Path.combine returns a new path, so p is reassigned after each lobe is unioned in.
 */
private fun cloudPath(cx: Float, cy: Float, s: Float): Path {
    var p = Path().apply {
        addRoundRect(
            RoundRect(
                left = cx - 0.46f * s,
                top = cy + 0.02f * s,
                right = cx + 0.46f * s,
                bottom = cy + 0.26f * s,
                cornerRadius = CornerRadius(0.12f * s),
            ),
        )
    }
    listOf(
        Path().apply { addOval(Rect(Offset(cx - 0.26f * s, cy + 0.06f * s), 0.2f * s)) },
        Path().apply { addOval(Rect(Offset(cx + 0.02f * s, cy - 0.08f * s), 0.28f * s)) },
        Path().apply { addOval(Rect(Offset(cx + 0.28f * s, cy + 0.08f * s), 0.18f * s)) },
    ).forEach { lobe -> p = Path.combine(PathOperation.Union, p, lobe) }
    return p
}

private fun DrawScope.cloud(cx: Float, cy: Float, s: Float, colors: List<Color>) {
    val p = cloudPath(cx, cy, s)
    // The shadow is the same outline shifted down by 0.035·s (about 2.3 units for s = 66). The
    // opaque fill drawn afterwards hides all of it except a strip along the lower edge.
    translate(left = 0f, top = 0.035f * s) {
        drawPath(p, Color.Black.copy(alpha = 0.25f))
    }
    // The gradient runs from the top of the largest lobe (cy - 0.08s - 0.28s) to the bottom of the
    // base (cy + 0.26s), so it spans the cloud's full height.
    drawPath(
        p,
        Brush.verticalGradient(colors, startY = cy - 0.36f * s, endY = cy + 0.26f * s),
    )
}

private fun DrawScope.sun(cx: Float, cy: Float, r: Float) {
    // The halo radius of 1.55·r just reaches past the ray tips at 1.52·r.
    drawCircle(Color(0x33FFC94A), r * 1.55f, Offset(cx, cy))
    repeat(8) { i ->
        val a = Math.toRadians(i * 45.0 + 22.5)
        val r1 = r * 1.22f
        val r2 = r * 1.52f
        drawLine(
            Color(0xFFFFC94A),
            Offset(cx + r1 * cos(a).toFloat(), cy + r1 * sin(a).toFloat()),
            Offset(cx + r2 * cos(a).toFloat(), cy + r2 * sin(a).toFloat()),
            strokeWidth = r * 0.17f,
            cap = StrokeCap.Round,
        )
    }
    // The gradient centre is shifted 0.3·r up and left, which puts the light part of the disc
    // toward the upper left.
    drawCircle(
        Brush.radialGradient(
            SUN,
            center = Offset(cx - r * 0.3f, cy - r * 0.3f),
            radius = r * 1.3f,
        ),
        r,
        Offset(cx, cy),
    )
}

private fun DrawScope.moon(cx: Float, cy: Float, r: Float, stars: Boolean) {
    val base = Path().apply { addOval(Rect(Offset(cx, cy), r)) }
    // Subtracting this circle, offset up and to the right, from the base disc leaves a crescent
    // that opens toward the upper right.
    val bite = Path().apply { addOval(Rect(Offset(cx + r * 0.55f, cy - r * 0.35f), r * 0.85f)) }
    val crescent = Path.combine(PathOperation.Difference, base, bite)
    drawCircle(Color(0x22F3E9C6), r * 1.45f, Offset(cx, cy))
    drawPath(
        crescent,
        Brush.verticalGradient(
            listOf(Color(0xFFFBF4DA), Color(0xFFE6D9A8)),
            startY = cy - r,
            endY = cy + r,
        ),
    )
    if (stars) {
        // Star positions scale with r, while the star radii stay in fixed design units.
        listOf(
            Triple(cx + r * 1.3f, cy - r * 0.9f, 1.8f),
            Triple(cx + r * 0.6f, cy + r * 0.2f, 1.2f),
            Triple(cx - r * 1.2f, cy - r * 1.1f, 1.4f),
        ).forEach { (x, y, rr) ->
            drawCircle(Color(0xE6FFFFFF), rr, Offset(x, y))
        }
    }
}

/**
 * Three lines through the centre at 0°, 60° and 120° give six arms, each 3.4 units long.
 */
private fun DrawScope.flake(cx: Float, cy: Float) {
    repeat(3) { i ->
        val a = Math.toRadians(i * 60.0)
        val dx = cos(a).toFloat() * 3.4f
        val dy = sin(a).toFloat() * 3.4f
        drawLine(Color.White, Offset(cx - dx, cy - dy), Offset(cx + dx, cy + dy), strokeWidth = 1.4f, cap = StrokeCap.Round)
    }
}
