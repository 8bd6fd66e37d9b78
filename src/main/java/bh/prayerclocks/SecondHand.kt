package bh.prayerclocks

import androidx.compose.ui.graphics.Color

/** Size and colour of a clock's second hand. */
data class SecondHand(
    val length: Float,
    val tail: Float,
    val width: Float,
    val color: Color,
)
