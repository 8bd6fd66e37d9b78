package bh.prayerclocks

/** How the clock hands are drawn. */
enum class HandStyle { CLASSIC, WOOD, PICTURES }
