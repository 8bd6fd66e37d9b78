package bh.prayerclocks

/**
 * Every reading except uptime and cpuReadable is nullable, so any of them may be absent.
 */
data class DeviceStatus(
    val tempC: Float?,
    val cpuPercent: Int?,
    val memPercent: Int?,
    val storageFreePercent: Int?,
    val storageFreeGb: Float?,
    val uptimeSeconds: Long,
    val ip: String?,
    /** Whether the real CPU load could be read. */
    val cpuReadable: Boolean = true,
)
