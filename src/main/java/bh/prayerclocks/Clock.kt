package bh.prayerclocks

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** The clocks keep Bahrain time, whatever the device's zone. */
val BAHRAIN: ZoneId = ZoneId.of("Asia/Bahrain")

/** The effective current time: the Bahrain clock shifted by a global offset. */
object Clock {
    /** Offset added to the current time, in milliseconds. */
    @Volatile var offsetMillis: Long = 0

    /** Shift added to the current time, in whole seconds. */
    var shiftSeconds: Long = 0

    /**
     * Converts both to nanoseconds and adds them, e.g. shiftSeconds = 2 and offsetMillis = 500
     * give 2_500_000_000 ns.
     */
    private fun shift() = shiftSeconds * 1_000_000_000L + offsetMillis * 1_000_000L

    /** The shifted Bahrain date and time. */
    fun now(): LocalDateTime = LocalDateTime.now(BAHRAIN).plusNanos(shift())

    /** The shifted Bahrain time of day. */
    fun time(): LocalTime = LocalTime.now(BAHRAIN).plusNanos(shift())
}
