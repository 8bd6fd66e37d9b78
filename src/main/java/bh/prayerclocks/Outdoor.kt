package bh.prayerclocks

// Current outdoor weather. `temperature` is always present; `humidity` and `code` are
// optional; `day` is the day/night flag.
data class Outdoor(
    val temperature: Float,
    val humidity: Float?,
    val code: Int?,
    val day: Boolean,
)
