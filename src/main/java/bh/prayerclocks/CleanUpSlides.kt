package bh.prayerclocks

import android.content.Context
import java.time.LocalDate

/** Lets [SlideStore] clean up its stored slides for the given date. */
internal suspend fun cleanUpSlides(context: Context, today: LocalDate) {
    // Delegates entirely to SlideStore; today is passed through unchanged.
    SlideStore.cleanUp(context, today)
}
