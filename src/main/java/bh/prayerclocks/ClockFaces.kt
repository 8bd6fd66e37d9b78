package bh.prayerclocks

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

private val HAND_BLACK = Color(0xFF0D0D0D)        // classic hands
private val HAND_WHITE = Color(0xFFFFFFFF)        // wood hands
// Tint of the Iqama hands.
val IQAMA_GREEN = Color(0xFF00A651)
private val HAND_RED = Color(0xFFC00000)          // classic centre dot under a second hand
private val SCREW_BRONZE = Color(0xFF763E18)      // wood-hand centre nut
private val SCREW_BROWN = Color(0xFF702E0B)       // picture-hand centre nut

/**
 * Draw both hands for [minutes].
 * [handPictures] = (hour, minute) painted bitmaps, required when
 * [face.hands] is PICTURES.
 */
fun DrawScope.drawHands(
    face: ClockFace,
    minutes: Int,
    w: Float,
    handPictures: Pair<ImageBitmap, ImageBitmap>? = null,
) {
    // 30° per hour plus 0.5° per minute; e.g. 615 minutes (10:15) gives 300 + 7.5 = 307.5°. The %
    // 12 folds times past 12 hours onto the same dial.
    val hourAngle = ((minutes / 60) % 12) * 30f + (minutes % 60) * 0.5f
    // 6° per minute, so 15 minutes points to 90°, the 3 o'clock position.
    val minuteAngle = (minutes % 60) * 6f
    drawHandsAt(face, hourAngle, minuteAngle, null, w, handPictures)
}

/**
 * IQAMA hands: same pivot and geometry as the prayer hands, tinted
 * [IQAMA_GREEN], without second hand or centre nut.
 */
fun DrawScope.drawIqamaHands(
    face: ClockFace,
    minutes: Int,
    w: Float,
    handPictures: Pair<ImageBitmap, ImageBitmap>? = null,
) {
    val hourAngle = ((minutes / 60) % 12) * 30f + (minutes % 60) * 0.5f
    drawHandsAt(
        face, hourAngle, (minutes % 60) * 6f, null, w, handPictures,
        tint = IQAMA_GREEN,
    )
}

/**
 * Draw both hands and (if [secondAngle] is non-null) the sweeping second
 * hand for ONE instant. With a [tint], only the tinted hour and minute
 * hands are drawn.
 */
fun DrawScope.drawHandsAt(
    face: ClockFace,
    hourAngle: Float,
    minuteAngle: Float,
    secondAngle: Float?,
    w: Float,
    handPictures: Pair<ImageBitmap, ImageBitmap>? = null,
    tint: Color? = null,
) {
    // The sweeping second hand, configured per face by [ClockFace.secondHand].
    fun drawSecond() {
        if (secondAngle != null && face.secondHand != null) drawSecondHand(face.secondHand, secondAngle, w)
    }
    when (face.hands) {
        HandStyle.PICTURES -> {
            // Throws IllegalArgumentException when a PICTURES face gets no bitmaps.
            val (hour, minute) = requireNotNull(handPictures) {
                "PICTURES faces need their hand pictures"
            }
            // Top-left offset from the centre and size of each picture, as fractions of W.
            drawHandPicture(hour, hourAngle, w, -0.0381f, -0.1979f, 0.0847f, 0.2402f, tint)
            drawHandPicture(minute, minuteAngle, w, -0.0468f, -0.2855f, 0.0742f, 0.3041f, tint)
            // Returning here also skips the second hand and centre nut, so a tinted call draws
            // only the two hands.
            if (tint != null) return // IQAMA hands: no seconds, no centre nut
            drawSecond()
            // Centre nut: shadow, then a gradient bead.
            val nut = SCREW_BROWN
            // Hands always pivot on the DrawScope centre; only their size scales with w.
            val pivot = center
            // Same 0.0038 W down-right shift as the hand-picture shadows, so the nut's shadow
            // lines up with theirs.
            drawCircle(Color.Black.copy(alpha = 0.4f), radius = w * 0.0242f, center = pivot + Offset(w * 0.0038f, w * 0.0038f))
            drawCircle(nut, radius = w * 0.0242f, center = pivot)
            val highlight = Color(0xFFB0683A)
            drawCircle(
                Brush.radialGradient(
                    listOf(highlight, nut),
                    center = pivot - Offset(w * 0.004f, w * 0.004f),
                    radius = w * 0.0106f,
                ),
                radius = w * 0.0106f,
                center = pivot,
            )
        }

        HandStyle.WOOD -> {
            val pivot = center
            rotate(hourAngle, pivot) { drawWoodHourHand(w, tint ?: HAND_WHITE) }
            rotate(minuteAngle, pivot) {
                // rounded rectangle from pivot to 0.3469 W above
                val color = tint ?: HAND_WHITE
                val length = 0.3469f * w
                val half = 0.0072f * w
                // A corner radius of half the width makes both ends fully round.
                drawRoundRect(
                    color,
                    topLeft = Offset(pivot.x - half, pivot.y - length),
                    size = Size(0.0144f * w, length),
                    cornerRadius = CornerRadius(half),
                )
            }
            if (tint != null) return
            drawSecond()
            drawCircle(SCREW_BRONZE, w * 0.0283f, center)
            drawCircle(Color.Black.copy(alpha = 0.35f), w * 0.0283f, center, style = Stroke(w * 0.004f))
        }

        HandStyle.CLASSIC -> {
            val pivot = center
            rotate(hourAngle, pivot) {
                drawPath(classicHourHand(w), tint ?: HAND_BLACK)
            }
            rotate(minuteAngle, pivot) {
                drawPath(classicMinuteHand(w), tint ?: HAND_BLACK)
            }
            if (tint != null) return
            // The second hand goes on after the hour and minute hands and before the centre disc,
            // so the disc covers its hub.
            drawSecond()
            drawCircle(HAND_BLACK, w * 0.026f, center)
            // The red dot sits smaller on top of the black disc and appears only when a second
            // hand is drawn.
            if (secondAngle != null) drawCircle(HAND_RED, w * 0.019f, center)
        }
    }
}

/** The sweeping second hand whose design lives in its SecondHand recipe. */
private fun DrawScope.drawSecondHand(hand: SecondHand, angle: Float, w: Float) {
    val centre = this.center
    rotate(angle, centre) {
        val path = Path().apply {
            // Angle 0 points to 12 o'clock (-y). The base is full width at the tail behind the
            // centre and narrows to half width at the tip.
            moveTo(centre.x - hand.width * w / 2, centre.y + hand.tail * w)
            lineTo(centre.x - hand.width * w / 4, centre.y - hand.length * w)
            lineTo(centre.x + hand.width * w / 4, centre.y - hand.length * w)
            lineTo(centre.x + hand.width * w / 2, centre.y + hand.tail * w)
            close()
        }
        drawPath(path, hand.color)
        // hub disc at the centre
        drawCircle(hand.color, hand.width * w * 1.6f, centre)
    }
}

private fun DrawScope.classicHourHand(w: Float): Path {
    val p = Path()
    val cx = center.x
    val cy = center.y
    val baseHalf = 0.006f * w
    val length = 0.175f * w
    val shoulder = 0.205f * w
    p.moveTo(cx - baseHalf, cy)
    p.lineTo(cx - baseHalf, cy - length)
    // The stem widens from 0.012 W to 0.052 W at the shoulder, then comes to a point at 0.2656 W.
    p.lineTo(cx - 0.026f * w, cy - shoulder)
    p.lineTo(cx, cy - 0.2656f * w)
    p.lineTo(cx + 0.026f * w, cy - shoulder)
    p.lineTo(cx + baseHalf, cy - length)
    p.lineTo(cx + baseHalf, cy)
    p.close()
    return p
}

private fun DrawScope.classicMinuteHand(w: Float): Path {
    val p = Path()
    val cx = center.x
    val cy = center.y
    val baseHalf = 0.009f * w
    // The tail reaches 0.02 W behind the pivot, and the hand tapers from 0.018 W to 0.007 W at its
    // tip.
    p.moveTo(cx - baseHalf, cy + 0.02f * w)
    p.lineTo(cx - 0.0035f * w, cy - 0.3577f * w)
    p.lineTo(cx + 0.0035f * w, cy - 0.3577f * w)
    p.lineTo(cx + baseHalf, cy + 0.02f * w)
    p.close()
    return p
}

private fun DrawScope.drawWoodHourHand(w: Float, color: Color) {
    val cx = center.x
    val cy = center.y
    // stem, then a ring further along
    drawRect(
        color,
        topLeft = Offset(cx - 0.00925f * w, cy - 0.1036f * w),
        size = Size(0.0185f * w, 0.1036f * w),
    )
    // The ring's inner edge (0.142 - 0.0327 - 0.00565 ≈ 0.1036 W) meets the stem top. Its outer
    // edge (≈0.1804 W) stops just short of the arrow base at 0.1834 W.
    drawCircle(
        color, radius = 0.0327f * w, center = Offset(cx, cy - 0.142f * w),
        style = Stroke(width = 0.0113f * w),
    )
    // arrow tip
    val half = 0.0105f * w
    val base = 0.1834f * w
    val head = Path().apply {
        moveTo(cx - half, cy - base)
        lineTo(cx, cy - 0.2497f * w)
        lineTo(cx + half, cy - base)
        close()
    }
    drawPath(head, color)
}

/**
 * Paint one hand PNG rotated around the clock centre: soft shadow first,
 * then the hand itself.
 */
private fun DrawScope.drawHandPicture(
    image: ImageBitmap,
    angle: Float,
    w: Float,
    dx: Float,
    dy: Float,
    widthFrac: Float,
    heightFrac: Float,
    tint: Color? = null,
) {
    val left = center.x + dx * w
    val top = center.y + dy * w
    // Size and offset are rounded to whole pixels, so hand and shadow land on the same pixel grid.
    val size = IntSize((widthFrac * w).roundToInt(), (heightFrac * w).roundToInt())
    // drop shadow: the same hand, black at 40%, nudged down-right
    val shadow = w * 0.0038f
    // The shadow shift sits outside the rotation so it always falls down-right on screen, whatever
    // the hand's angle.
    translate(shadow, shadow) {
        rotate(angle, center) {
            drawImage(
                image,
                dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                dstSize = size,
                alpha = 0.4f,
                colorFilter = ColorFilter.tint(Color.Black),
            )
        }
    }
    // hand
    rotate(angle, center) {
        drawImage(
            image,
            dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
            dstSize = size,
            // tint forces every opaque pixel to pure [tint] while the alpha
            // mask keeps only the hand shape.
            colorFilter = tint?.let { ColorFilter.tint(it) },
            filterQuality = FilterQuality.High,
        )
    }
}
