package bh.prayerclocks

/** The Ghurubi clock reads in 12h, with the ghurubi marker chosen by the 24h half. */
fun ghurubi12(lang: Lang, hour: Int, minute: Int, second: Int? = null): Time12 =
    time12(lang, hour, minute, second).copy(marker = Texts.ghurubiMarker(lang, hour < 12))
