/*
 * Sealed set of display states, so a when over PrayerScreen must cover all seven; most carry an
 * index plus an Int counter.
 */
package bh.prayerclocks

sealed interface PrayerScreen {
    data object Normal : PrayerScreen
    data class Khutbah(val untilIqama: Int) : PrayerScreen
    data class Adhan(val index: Int, val untilIqama: Int) : PrayerScreen
    data class Praying(val index: Int, val elapsed: Int) : PrayerScreen
    data class IqamaSoon(val index: Int, val untilIqama: Int) : PrayerScreen
    data class Azkar(val index: Int, val elapsed: Int) : PrayerScreen
    data object Saver : PrayerScreen
}
