/*
 * Builds the home-screen widget from today's timetable and keeps it current through chained
 * alarms. views reads the language and digit settings, stores the digit choice and the Friday flag
 * in process-wide state, asks currentStatus what comes next, and returns the views with the moment
 * the countdown ends. update pushes the views to every placed widget and sets an exact alarm for
 * that moment. The alarm's broadcast comes back here as a widget update, so each refresh schedules
 * the next.
 */
package bh.prayerclocks

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews

/** Home-screen widget: the next adhan or iqama in the prayer's colour, a live countdown to it
 *  and the time. */
class PrayerWidget : AppWidgetProvider() {
    /**
     * The given ids are not used: update looks up every placed widget itself.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = update(context)

    companion object {
        fun update(ctx: Context) {
            // Null on devices without home-screen widgets, as many TVs are.
            val manager = AppWidgetManager.getInstance(ctx) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(ctx, PrayerWidget::class.java))
            // With no widget placed no alarm is set, so the refresh chain stops until a widget is
            // added.
            if (ids.isEmpty()) return
            val (views, ends) = views(ctx)
            manager.updateAppWidget(ids, views)
            // When the countdown ends the widget moves on to the next adhan or iqama.
            ctx.getSystemService(AlarmManager::class.java).setExact(AlarmManager.ELAPSED_REALTIME, ends,
                PendingIntent.getBroadcast(ctx, 0, Intent(ctx, PrayerWidget::class.java)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }

        /** The widget's views, and the elapsed-realtime moment its countdown ends. */
        internal fun views(ctx: Context): Pair<RemoteViews, Long> {
            val prefs = settings(ctx)
            val lang = if (prefs.getString("lang", "ar") == "en") Lang.EN else Lang.AR
            Digits.indic = prefs.getBoolean("indicDigits", false)
            val now = Clock.now()
            val today = prayerDay(prefs, now.toLocalDate())
            Jumuah.today = today.jumuah
            // Tomorrow's Fajr adhan is passed so that after Isha the status can point past
            // midnight.
            val status = currentStatus(today.adhans, today.iqamas, now.toLocalTime().toSecondOfDay(),
                prayerDay(prefs, now.toLocalDate().plusDays(1)).adhans[0])
            val prayer = PRAYERS[status.index]
            // After Isha the line shows tomorrow's Fajr times, since today's Fajr is already past.
            val day = if (status.tomorrowFajr) prayerDay(prefs, now.toLocalDate().plusDays(1)) else today
            val label = if (status.phase == Phase.IQAMA) "${Texts.iqamaWord(lang)} · ${Texts.prayerName(lang, prayer)}"
            else Texts.prayerName(lang, prayer)
            val line = "${PrayerTimes.format(day.adhans[status.index])} · ${Texts.iqamaWord(lang)} " +
                PrayerTimes.format(day.iqamas[status.index])
            // Elapsed realtime drives both the alarm and the chronometer, so wall-clock changes
            // move neither; for example, 90 seconds left gives now plus 90,000 ms.
            val ends = SystemClock.elapsedRealtime() + status.untilSeconds * 1000L
            return RemoteViews(ctx.packageName, R.layout.prayer_widget).apply {
                // One background per prayer, picked by the status index.
                setInt(R.id.widget_box, "setBackgroundResource", listOf(R.drawable.widget_pill_0, R.drawable.widget_pill_1,
                    R.drawable.widget_pill_2, R.drawable.widget_pill_3, R.drawable.widget_pill_4)[status.index])
                setTextViewText(R.id.widget_label, label)
                setTextViewText(R.id.widget_line, localDigits(line))
                setChronometer(R.id.widget_countdown, ends, null, true)
                setChronometerCountDown(R.id.widget_countdown, true)
                setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(ctx, 0,
                    Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            } to ends
        }
    }
}
