package bh.prayerclocks

/** Per-screen display options. */
data class ScreenOptions(
    val showPraying: Boolean,
    val showAdhanIqama: Boolean,
    val jumuah: Boolean = false,
    val azkarMinutes: Int = 0,
    val saver: Boolean = false,
)
