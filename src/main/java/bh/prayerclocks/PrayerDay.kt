package bh.prayerclocks

import android.content.Context
import android.content.SharedPreferences
import java.time.DayOfWeek
import java.time.LocalDate

/** The app's settings file. */
fun settings(context: Context): SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

/** The stored iqama setting of each prayer; unset prayers count minutes after the adhan. */
fun loadIqama(prefs: SharedPreferences): List<IqamaSetting> = PRAYERS.indices.map { i ->
    IqamaSetting(prefs.getBoolean("iqamaFixed$i", false), prefs.getInt("iqamaRel$i", DEFAULT_IQAMA_MINUTES[i]),
        prefs.getInt("iqamaFix$i", 0))
}

fun saveIqama(prefs: SharedPreferences, i: Int, s: IqamaSetting) = prefs.edit()
    .putBoolean("iqamaFixed$i", s.fixed).putInt("iqamaRel$i", s.relativeMinutes).putInt("iqamaFix$i", s.fixedMinutes)
    .apply()

/** One day's timetable with the adhan and iqama minute of each prayer. On a Friday with Jumu'ah
 *  on, Dhuhr's adhan may be fixed and its iqama follows the khutbah. */
class PrayerDay(val date: LocalDate, val times: PrayerTimes.Day, val adhans: List<Int>, val iqamas: List<Int>,
                val jumuah: Boolean)

fun prayerDay(prefs: SharedPreferences, date: LocalDate): PrayerDay {
    val times = PrayerTimes.calculate(date.year, date.monthValue, date.dayOfMonth)
    val extra = ExtraSettings.load(prefs)
    val jumuah = extra.jumuah && date.dayOfWeek == DayOfWeek.FRIDAY
    val adhans = PRAYERS.mapIndexed { i, p ->
        if (jumuah && i == 1 && extra.jumuahFixed >= 0) extra.jumuahFixed else p.minutes(times)
    }
    val iqama = loadIqama(prefs)
    val iqamas = adhans.mapIndexed { i, a -> if (jumuah && i == 1) a + extra.khutbahMinutes else iqama[i].iqamaFor(a) }
    return PrayerDay(date, times, adhans, iqamas, jumuah)
}
