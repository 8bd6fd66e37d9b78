package bh.prayerclocks

import androidx.compose.ui.graphics.Color

// A prayer row: English and Arabic names, a display colour, and how to read its minutes
// from a day's timetable.
data class Prayer private constructor(
    val english: String,
    val arabic: String,
    val color: Color,
    val minutes: (PrayerTimes.Day) -> Int,
) {
    companion object {
        internal val FIVE = listOf(
            Prayer("FAJR", "الفجر", Color(0xFF4FA3E0)) { it.fajr },
            Prayer("DHUHR", "الظهر", Color(0xFFF2B33D)) { it.dhuhr },
            Prayer("ASR", "العصر", Color(0xFFE8833A)) { it.asr },
            Prayer("MAGHRIB", "المغرب", Color(0xFFD9576B)) { it.maghrib },
            Prayer("ISHA", "العشاء", Color(0xFF8C7FE6)) { it.isha },
        )
    }
}

/** The five daily prayers in day order; index 0 is Fajr. */
val PRAYERS: List<Prayer> = Prayer.FIVE
