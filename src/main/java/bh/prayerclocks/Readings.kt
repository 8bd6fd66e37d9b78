package bh.prayerclocks

/** Outdoor and indoor temperature and humidity, plus the sky state and whether it is day.
 * A null field has no reading. */
data class Readings(
    val outdoorC: Float? = null,
    val outdoorHumidity: Float? = null,
    val indoorC: Float? = null,
    val indoorHumidity: Float? = null,
    val sky: Sky? = null,
    val day: Boolean = true,
) {
    /**
     * Outdoor humidity and the sky state do not count on their own, so this is false when only
     * they are set.
     */
    val any get() = outdoorC != null || indoorC != null || indoorHumidity != null
}
