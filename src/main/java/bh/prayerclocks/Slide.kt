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

    /** The last day it shows; the slides section sets it to remove a slide. */
    val expiresOn: LocalDate? get() = until

    /** The id SlideStore.delete takes. */
    val assetId: String get() = id

    /** How messages name it: its text, or a picture sign. */
    val label: String get() = text.ifBlank { "🖼" }.take(40)

    fun expired(today: LocalDate) = !activeOn(today)

    /** When it stops showing, for the slides list. */
    fun window(lang: Lang): String =
        until?.let { localDigits("${it.dayOfMonth}/${it.monthValue}/${it.year}") } ?: tr(lang, "بلا نهاية", "no end")
}
