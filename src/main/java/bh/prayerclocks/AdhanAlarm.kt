package bh.prayerclocks

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import java.time.LocalDateTime

/** Plays the adhan on time while the board is not in front (on a phone); the board plays it
 *  itself when it is. */
object AdhanAlarm {
    /** Whether the board is on screen; MainActivity keeps it. */
    @Volatile var boardShown = false

    fun isTv(ctx: Context): Boolean =
        ctx.getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /** Sets the alarm for the next adhan, or clears it when sound is off or on a TV. */
    fun schedule(ctx: Context) {
        val prefs = settings(ctx)
        val now = Clock.now()
        val today = prayerDay(prefs, now.toLocalDate())
        val minute = now.hour * 60 + now.minute
        val i = today.adhans.indexOfFirst { it > minute }
        val at = if (i >= 0) now.toLocalDate().atStartOfDay().plusMinutes(today.adhans[i].toLong())
        else now.toLocalDate().plusDays(1).let { it.atStartOfDay().plusMinutes(prayerDay(prefs, it).adhans[0].toLong()) }
        val alarms = ctx.getSystemService(AlarmManager::class.java)
        val pending = intent(ctx, if (i >= 0) i else 0)
        if (!prefs.getBoolean("sound", false) || isTv(ctx)) alarms.cancel(pending)
        else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis(at), pending)
    }

    /** Plays Dhuhr's adhan sound 15 seconds from now. */
    fun test(ctx: Context) {
        ctx.getSystemService(AlarmManager::class.java).setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 15_000, intent(ctx, 1))
    }

    private fun intent(ctx: Context, index: Int): PendingIntent = PendingIntent.getBroadcast(
        ctx, 0, Intent(ctx, AdhanAlarmReceiver::class.java).putExtra("prayer", index),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Bahrain wall time as device epoch millis, with the clock's offset taken out. */
    internal fun millis(at: LocalDateTime): Long =
        at.atZone(BAHRAIN).toInstant().toEpochMilli() - Clock.offsetMillis - Clock.shiftSeconds * 1000
}

class AdhanAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!AdhanAlarm.boardShown) AdhanPlayer.playAlert(context, Alert.ADHAN, intent.getIntExtra("prayer", 0))
        refreshWidgetAndAlarm(context)
    }
}
