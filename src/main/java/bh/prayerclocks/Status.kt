package bh.prayerclocks

/** Current day status: prayer [index], its [phase] and the seconds left in it. */
data class Status(val index: Int, val phase: Phase, val untilSeconds: Int, val tomorrowFajr: Boolean)
