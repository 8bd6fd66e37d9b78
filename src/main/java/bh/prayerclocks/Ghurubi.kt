package bh.prayerclocks

import java.time.LocalTime
import kotlin.math.min

/**
 * Ghurubi (sunset-based) time: the clock counts from the most recent maghrib, so the day's
 * sunset reads as 00:00. Sunsets are given in minutes of the day.
 */
data class Ghurubi(
    val sunset: Int,
    val prevSunset: Int,
) {
    /** Seconds elapsed since the latest sunset, capped below a full day. */
    fun seconds(secondOfDay: Int): Int {
        val today = sunset * 60
        // Example: prevSunset 1080 (18:00), now 06:00 gives 21600 + 86400 - 64800 = 43200, read as
        // 12:00. The cap keeps ofSecondOfDay in range.
        return if (secondOfDay >= today) secondOfDay - today
        else min(secondOfDay + DAY - prevSunset * 60, DAY - 1)
    }

    /** Same as [seconds], in whole minutes. */
    fun minutes(clockMinutes: Int): Int = seconds(clockMinutes * 60) / 60

    /**
     * The sub-second part of t is carried over.
     */
    fun time(t: LocalTime): LocalTime =
        LocalTime.ofSecondOfDay(seconds(t.toSecondOfDay()).toLong()).withNano(t.nano)

    companion object {
        private const val DAY = 86_400
        /** Before `day`'s maghrib, the count runs from `yesterday`'s maghrib. */
        fun of(day: PrayerTimes.Day, yesterday: PrayerTimes.Day) = Ghurubi(day.maghrib, yesterday.maghrib)
    }
}
