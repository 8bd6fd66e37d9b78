package bh.prayerclocks

import androidx.compose.ui.graphics.Color

// A prayer row: English and Arabic names, a display colour, and how to read its minutes
// from a day's timetable.
data class Prayer private constructor(
    val english: String,
    val arabic: String,
    val color: Color,
    val minutes: (PrayerTimes.Day) -> Int,
)
