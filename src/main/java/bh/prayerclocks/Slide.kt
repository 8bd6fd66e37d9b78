package bh.prayerclocks

import java.time.LocalDate

/** One in-app slide: an image or a text card, with an optional expiry date. */
data class Slide(
    val id: String,
    val image: Boolean,
    val text: String,
    val added: Long,
    val until: LocalDate?,   //  null = open-ended
    val online: Boolean = false
) {
    /** Still active on [day]: no expiry, or [day] is not after it. */
    fun activeOn(day: LocalDate) = until == null || !day.isAfter(until)
}
