package bh.prayerclocks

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
