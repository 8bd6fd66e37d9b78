package bh.prayerclocks

/** Sky conditions, named in Arabic and English. */
enum class Sky(val arabic: String, val english: String) {
    CLEAR("صافٍ", "Clear"),
    PARTLY("غائم جزئياً", "Partly cloudy"),
    CLOUDY("غائم", "Cloudy"),
    FOG("ضباب", "Fog"),
    DRIZZLE("رذاذ", "Drizzle"),
    RAIN("مطر", "Rain"),
    SNOW("ثلج", "Snow"),
    THUNDER("عاصفة رعدية", "Thunderstorm");

    /**
     * Every language other than AR gets the English name.
     */
    fun name(lang: Lang) = if (lang == Lang.AR) arabic else english

    companion object {
        /**
         * Map a weather code to a [Sky], or null when the code is missing or not one of the
         * known ones.
         */
        fun of(code: Int?): Sky? = when (code) {
            // A missing code and any unlisted code (e.g. 4 or 50) both return null, so callers
            // can't tell them apart.
            null -> null
            0, 1 -> CLEAR
            2 -> PARTLY
            3 -> CLOUDY
            45, 48 -> FOG
            in 51..57 -> DRIZZLE
            in 61..67, in 80..82 -> RAIN
            in 71..77, 85, 86 -> SNOW
            in 95..99 -> THUNDER
            else -> null
        }
    }
}
