package bh.prayerclocks

import androidx.compose.ui.text.font.FontFamily

/**
 * 12-hour rendering: the time digits together with a time-of-day marker.
 */
data class Time12(
    val lang: Lang,
    val digits: String,
    val marker: String,
    // Marker precedes the digits in Arabic and follows them otherwise.
    // Left-to-right marks keep the marker and digits in order within an RTL line.
    val markerFirst: Boolean = lang == Lang.AR,
) {
    /**
     * Marks wrap only the marker. Otherwise digits "7:30" with marker "PM" give "7:30 PM".
     */
    override fun toString(): String =
        if (markerFirst) "\u200E$marker\u200E $digits" else "$digits $marker"
}

/** The time with its marker spelled out as a word, e.g. "7:30 مساءً". */
fun wordTimeText(t: Time12, lang: Lang, font: FontFamily?): String =
    t.copy(marker = Texts.periodWord(lang, t.marker)).toString().localDigits()
