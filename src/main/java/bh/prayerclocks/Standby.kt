package bh.prayerclocks

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlin.concurrent.thread

/** Puts the screen to standby after Isha and back on before Fajr, through the TV's IP control
 *  or, for any other screen, the device administrator's lock. */
object Standby {
    private const val SLEEP = "bh.prayerclocks.STANDBY_SLEEP"
    private const val WAKE = "bh.prayerclocks.STANDBY_WAKE"

    /** The next standby (sleepAfterIsha minutes after an Isha adhan) and the next wake
     *  (wakeBeforeFajr minutes before a Fajr adhan); while standing by, the wake comes first. */
    fun nextTimes(s: StandbySettings, now: ZonedDateTime = Clock.now().atZone(BAHRAIN)): Pair<ZonedDateTime, ZonedDateTime> {
        fun adhan(date: LocalDate, i: Int) = date.atStartOfDay(BAHRAIN).plusMinutes(
            PRAYERS[i].minutes(PrayerTimes.calculate(date.year, date.monthValue, date.dayOfMonth)).toLong())
        fun next(at: (LocalDate) -> ZonedDateTime) =
            generateSequence(now.toLocalDate().minusDays(1)) { it.plusDays(1) }.map(at).first { it.isAfter(now) }
        return next { adhan(it, 4).plusMinutes(s.sleepAfterIsha.toLong()) } to
            next { adhan(it, 0).minusMinutes(s.wakeBeforeFajr.toLong()) }
    }

    fun schedule(ctx: Context) {
        val s = StandbySettings.load(settings(ctx))
        val alarms = ctx.getSystemService(AlarmManager::class.java)
        val (sleep, wake) = nextTimes(s)
        for ((action, at) in listOf(SLEEP to sleep, WAKE to wake)) {
            val pending = pending(ctx, action)
            if (!s.on) alarms.cancel(pending)
            else alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, AdhanAlarm.millis(at.toLocalDateTime()), pending)
        }
    }

    /** Standby now, and back on in two minutes. */
    fun testNow(ctx: Context) {
        thread(name = "standby") { act(ctx, false) }
        ctx.getSystemService(AlarmManager::class.java).setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120_000, pending(ctx, WAKE))
    }

    private fun pending(ctx: Context, action: String) = PendingIntent.getBroadcast(ctx, action.hashCode(),
        Intent(ctx, StandbyReceiver::class.java).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Switches the screen by the chosen method; not on the main thread (the TV's is a network call). */
    internal fun act(ctx: Context, on: Boolean) {
        val s = StandbySettings.load(settings(ctx))
        if (s.method != "android") power(ctx, on, s.key)
        else if (!on) runCatching { ctx.getSystemService(DevicePolicyManager::class.java).lockNow() }
        else if (canComeForward(ctx)) ctx.startActivity(Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /** The TV's power through its IP control; null when it took the order, else why not. */
    fun power(ctx: Context, on: Boolean, key: String): String? =
        SonyBravia.setPower(StandbySettings.load(settings(ctx)).ip, key, on)

    private fun admin(ctx: Context) = ComponentName(ctx, StandbyAdmin::class.java)

    fun adminActive(ctx: Context): Boolean =
        ctx.getSystemService(DevicePolicyManager::class.java)?.isAdminActive(admin(ctx)) == true

    fun adminAddIntent(ctx: Context): Intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin(ctx))

    /** Whether the app may bring its screen forward from the background. */
    fun canComeForward(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)
}

/** Receives the standby and wake alarms. */
class StandbyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val done = goAsync()
        thread(name = "standby") {
            try {
                Standby.act(context, intent.action == "bh.prayerclocks.STANDBY_WAKE")
                Standby.schedule(context)
            } finally {
                done.finish()
            }
        }
    }
}

/** The device administrator that lets standby lock the screen (res/xml/standby_admin.xml). */
class StandbyAdmin : DeviceAdminReceiver()
