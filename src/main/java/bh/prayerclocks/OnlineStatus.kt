package bh.prayerclocks

// A mosque's last-seen online state.
data class OnlineStatus(
    val mosque: String = "",
    val state: OnlineState = OnlineState.NEVER,
    val count: Int = 0,
    val checkedAt: Long = 0L,
)
