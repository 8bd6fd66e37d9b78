package bh.prayerclocks

import java.util.Locale

const val ADHAN_SCREEN_SECONDS = 60
const val AZKAR_PAGE_SECONDS = 15
const val DEFAULT_AZKAR_MINUTES = 10
const val DEFAULT_KHUTBAH_MINUTES = 30
const val IQAMA_COUNTDOWN_SECONDS = 60
const val SAVER_AFTER_MINUTES = 30
const val SAVER_PAUSE_MINUTES = 5
const val SAVER_WAKE_MINUTES = 15

val DEFAULT_IQAMA_MINUTES = listOf(25, 20, 25, 10, 20)
val DEFAULT_PRAYER_MINUTES = listOf(10, 8, 8, 8, 10)

enum class Alert { ADHAN, IQAMA }

/** Which azkar a page belongs to. */
enum class AzkarSet { AFTER, MORNING, EVENING }

/** Current state: the next adhan or iqama that hasn't passed yet. */
fun currentStatus(
    adhans: List<Int>, iqamas: List<Int>, nowSeconds: Int, tomorrowFajrAdhan: Int,
): Status {
    for (i in adhans.indices) {
        // Each prayer's adhan is checked before its iqama, so the lists must be in day order.
        // Times are minutes of the day; nowSeconds is seconds of the day.
        if (nowSeconds < adhans[i] * 60) return Status(i, Phase.ADHAN, adhans[i] * 60 - nowSeconds, false)
        if (nowSeconds < iqamas[i] * 60) return Status(i, Phase.IQAMA, iqamas[i] * 60 - nowSeconds, false)
    }
    // Ishaa passed → count to tomorrow's Fajr adhan.
    val untilSeconds = 86400 + tomorrowFajrAdhan * 60 - nowSeconds
    return Status(0, Phase.ADHAN, untilSeconds, tomorrowFajr = true)
}

// h:mm:ss from an hour up, m:ss below.
fun formatCountdown(seconds: Int): String =
    if (seconds >= 3600) "%d:%02d:%02d".format(Locale.US, seconds / 3600, seconds % 3600 / 60, seconds % 60)
    else "%d:%02d".format(Locale.US, seconds / 60, seconds % 60)

// Hours and minutes, rounded up to the minute; under a minute the seconds are shown.
fun formatHoursMinutes(seconds: Int): String {
    // A negative count shows as 0:00.
    if (seconds < 60) return "0:%02d".format(Locale.US, seconds.coerceAtLeast(0))
    // Rounds up, so 61 s gives 2 minutes ("0:02") and 3600 s gives "1:00".
    val minutes = (seconds + 59) / 60
    return "%d:%02d".format(Locale.US, minutes / 60, minutes % 60)
}

/** Midnight, the start of the last third of the night, and the dawn that ends it, in
 *  minutes of the day. The night runs from maghrib to the following fajr. */
fun nightTimes(nowMinutes: Int, yesterday: PrayerTimes.Day,
               today: PrayerTimes.Day, tomorrow: PrayerTimes.Day): List<Int> {
    // Before today's Fajr the night began at yesterday's Maghrib.
    val nightStart = if (nowMinutes >= today.fajr) today.maghrib else yesterday.maghrib
    val dawn = if (nowMinutes >= today.fajr) tomorrow.fajr else today.fajr
    // The +1440 carries dawn into the next day. For example, Maghrib 1080 and Fajr 270 give 630,
    // so midnight is 1395 (23:15) and the last third starts at 1500 mod 1440 = 60 (01:00).
    val len = dawn + 1440 - nightStart
    return listOf(
        Math.floorMod(nightStart + len / 2, 1440),     // midpoint between sunset and dawn
        Math.floorMod(nightStart + 2 * len / 3, 1440), // one third before dawn
        dawn,                                          // the dawn ending
    )
}

/** What to alert as the status moves from `prev` to `now`: the iqama heads-up when the
 *  iqama countdown crosses about a minute left, or the adhan or iqama alert within the
 *  first seconds after the phase in `prev` ends. */
fun alertFor(
    prev: Status, now: Status,
    adhans: List<Int>, iqamas: List<Int>, nowSeconds: Int,
): Alert? {
    val i = prev.index
    // Fires once, when the count drops from above 60 into 55..60. The 5 s band tolerates a skipped
    // tick.
    if (prev.phase == Phase.IQAMA && now.phase == Phase.IQAMA && prev.index == now.index
        && prev.untilSeconds > 60 && now.untilSeconds in 55..60
    ) return Alert.IQAMA
    // A change out of tomorrow's Fajr countdown is the midnight rollover, not an adhan. The &&
    // terms bind before ||.
    if (prev.tomorrowFajr || prev.index == now.index && prev.phase == now.phase
        && prev.tomorrowFajr == now.tomorrowFajr
    ) return null
    // Only the first 6 s after the time count, so a phase change noticed later raises no alert.
    fun within(minutes: Int) = nowSeconds - minutes * 60 in 0 until 6
    return when (prev.phase) {
        Phase.ADHAN -> if (within(adhans[i])) Alert.ADHAN else null
        Phase.IQAMA -> if (within(iqamas[i])) Alert.IQAMA else null
    }
}

/** Decide the screen, most concrete first — each gate reads the same clock so they agree at
 *  the boundaries. The saver runs from 30 minutes after duha until 15 minutes before the
 *  Dhuhr adhan, and from 30 minutes after the last prayer's azkar end until 15 minutes
 *  before the Fajr adhan. */
fun prayerScreenFor(
    adhans: List<Int>, iqamas: List<Int>, prayerMinutes: List<Int>,
    status: Status, nowSeconds: Int, options: ScreenOptions, duha: Int = 0,
): PrayerScreen {
    // The Praying screen outranks everything below, starting at the iqama.
    if (options.showPraying) for (i in iqamas.indices) {
        val elapsed = nowSeconds - iqamas[i] * 60
        if (elapsed in 0 until prayerMinutes[i] * 60) return PrayerScreen.Praying(i, elapsed)
    }
    if (options.azkarMinutes > 0) for (i in iqamas.indices) {
        // Azkar start when the prayer time after the iqama ends.
        val elapsed = nowSeconds - (iqamas[i] + prayerMinutes[i]) * 60
        if (elapsed in 0 until options.azkarMinutes * 60) return PrayerScreen.Azkar(i, elapsed)
    }
    if (status.phase == Phase.IQAMA) {
        val i = status.index
        // On Jumu'ah the Dhuhr iqama wait is the khutbah.
        if (options.jumuah && i == 1) return PrayerScreen.Khutbah(status.untilSeconds)
        if (options.showAdhanIqama) {
            // The first minute after the adhan shows the Adhan screen, unless iqama is
            // within a minute.
            return if (status.untilSeconds > 60 && nowSeconds - adhans[i] * 60 < ADHAN_SCREEN_SECONDS)
                PrayerScreen.Adhan(i, status.untilSeconds)
            else PrayerScreen.IqamaSoon(i, status.untilSeconds)
        }
    }
    if (options.saver && status.phase == Phase.ADHAN) {
        val now = nowSeconds / 60
        // In minutes. For example, iqama 1200 + prayer 10 + azkar 10 + 30 = 1250.
        val ishaEnd = iqamas[4] + prayerMinutes[4] + options.azkarMinutes + SAVER_AFTER_MINUTES
        val inMiddleGap = now >= duha + SAVER_AFTER_MINUTES && now < adhans[1] - SAVER_WAKE_MINUTES
        if (inMiddleGap || now >= ishaEnd || now < adhans[0] - SAVER_WAKE_MINUTES) return PrayerScreen.Saver
    }
    return PrayerScreen.Normal
}

/** The azkar pages to show after a prayer, in order: the after-prayer azkar always,
 *  then the morning set after the first prayer or the evening set after the third. */
fun azkarFor(
    index: Int, after: List<List<String>>, morning: List<List<String>>, evening: List<List<String>>,
): List<Pair<AzkarSet, List<String>>> = after.map { AzkarSet.AFTER to it } + when (index) {
    // Morning azkar after Fajr (0), evening after Asr (2).
    0 -> morning.map { AzkarSet.MORNING to it }
    2 -> evening.map { AzkarSet.EVENING to it }
    else -> emptyList()
}

// Pages are separated by blank lines; each page keeps its trimmed, non-empty lines.
fun azkarPages(text: String): List<List<String>> =
    text.split(Regex("\\n\\s*\\n"))
        .map { page -> page.lines().map { it.trim() }.filter { it.isNotEmpty() } }
        .filter { it.isNotEmpty() }

// "الجمعة" / "JUMU'AH" for Dhuhr on Fridays, the normal prayer name otherwise.
fun Prayer.arabicName() = if (english == "DHUHR" && Jumuah.today) "الجمعة" else arabic
fun Prayer.englishName() = if (english == "DHUHR" && Jumuah.today) "JUMU'AH" else english
