package bh.prayerclocks

/** Debug override of the weather code and night flag. */
object WeatherDebug {
    /**
     * These are plain fields rather than Compose state, so writing them does not trigger
     * recomposition.
     */
    var code: Int? = null
    var night: Boolean = false
}
