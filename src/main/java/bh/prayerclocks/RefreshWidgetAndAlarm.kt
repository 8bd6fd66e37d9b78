package bh.prayerclocks

import android.content.Context

/** Refreshes the prayer widget and schedules the Adhan alarm. */
internal fun refreshWidgetAndAlarm(context: Context) {
    // Both steps take only context; the widget updates before scheduling.
    PrayerWidget.update(context)
    AdhanAlarm.schedule(context)
}
