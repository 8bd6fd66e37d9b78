package bh.prayerclocks

import androidx.compose.ui.graphics.Color

/**
 * A selectable look for the prayer clocks: a background image together with
 * the layout values that fit it.
 */
enum class ClockFace(
    val key: String,
    val arabic: String,
    val english: String,
    /** The background image. */
    val image: Int,
    /** Width ÷ height of the image. */
    val aspect: Float,
    val pivotY: Float,
    /** Relative size of the whole dial. */
    val scale: Float,
    /** Arabic prayer-label size. */
    val labelSizeAr: Float,
    /** English prayer-label size. */
    val labelSizeEn: Float,
    /** Dial ink colour. */
    val ink: Color,
    val digitSize: Float,
    /** The hand style the face art was drawn against. */
    val hands: HandStyle,
    /** The face's own second hand. */
    val secondHand: SecondHand?,
    val dialRadius: Float,
) {
    /**
     * Arguments are positional in constructor order, so adding or reordering a property shifts the
     * meaning of every entry's values.
     */
    CLASSIC("classic", "كلاسيكي أبيض", "Classic white",
        R.drawable.clock_face, 1f, 0.5f, 1.00f, 0.085f, 0.065f, Color.Black, 0.09f, HandStyle.CLASSIC,
        SecondHand(0.4258f, 0.0253f, 0.009f, Color(0xFFC00000)), 0.31f),
    /**
     * An aspect of 1.016 means the image is slightly wider than tall, e.g. 1016 by 1000 pixels.
     */
    WOOD("wood", "خشبي", "Wood", R.drawable.clock_face_wood, 1.016f, 0.4877f, 0.946f, 0.070f, 0.058f, Color.White, 0.075f, HandStyle.WOOD,
        SecondHand(0.3687f, 0.0731f, 0.0068f, Color.White), 0.29f),
    DUBLIN("dublin", "دبلن", "Dublin", R.drawable.clock_face_dublin, 0.938f, 0.4894f, 1.00f, 0.058f, 0.045f, Color.Black, 0.062f, HandStyle.PICTURES,
        SecondHand(0.267f, 0.0409f, 0.0051f, Color(0xFFC00000)), 0.21f);

    /**
     * Keys must stay distinct, because only the first entry with a matching key is ever returned.
     */
    companion object {
        /** The face with the given key, or [CLASSIC] when none matches. */
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: CLASSIC
    }
}
