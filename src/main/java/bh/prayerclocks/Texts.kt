package bh.prayerclocks

import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.util.Locale

const val DUHA_AFTER_SUNRISE = 15

/** Formats a 24-hour time as a 12-hour time with a language-specific suffix. */
fun time12(lang: Lang, hour: Int, minute: Int, second: Int? = null): Time12 {
    var hour12 = hour % 12
    if (hour12 == 0) hour12 = 12
    val text = if (second == null) {
        String.format(Locale.US, "", hour12, minute)
    } else {
        String.format(Locale.US, "", hour12, minute, second)
    }
    val suffix = when (lang) {
        Lang.AR -> if (hour < 12) "" else ""
        Lang.EN -> if (hour < 12) "" else ""
    }
    return Time12(lang, text, suffix)
}

/** Replaces ASCII digits with Arabic-Indic digits when enabled. */
fun String.localDigits(): String {
    if (!Digits.indic) return this
    val builder = StringBuilder()
    for (c in this) {
        builder.append(if (c in '0'..'9') c + 1584 else c)
    }
    return builder.toString()
}

/** Keeps the lines whose leading code (if any) applies to the given Hijri date / weekday. */
fun scheduledFor(lines: List<String>, hijri: Hijri?, friday: Boolean): List<String> =
    lines.mapNotNull { raw ->
        if (raw.startsWith("#")) return@mapNotNull null
        val code = noticeCode(raw)
        val line = if (code != null) raw.substringAfter(' ') else raw
        val body = line.trim().trim(*charArrayOf())
        val month = hijri?.month
        val day = hijri?.day ?: 0
        val show = when (code) {
            null -> true
            "JOMOA" -> friday
            "", "" -> month == 12 && day <= 10
            "TAKBIR" -> (month == 10 && day <= 3) || (month == 12 && day in 10..13)
            "" -> month == 9 && day >= 20
            "" -> day in 12..15
            else -> if ('/' in code) {
                val parts = code.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
                parts.size == 2 && month != null && parts[0] == month && parts[1] == day
            } else {
                false
            }
        }
        if (show && body.isNotEmpty()) body else null
    }

/** Returns the leading code word of a line (upper-case letters, digits, '/'), or null. */
fun noticeCode(line: String): String? {
    val head = line.substringBefore(' ')
    if (head.isEmpty() || head == line) return null
    if (!head.all { it.isUpperCase() || it.isDigit() || it == '/' }) return null
    return if (head.any { it.isLetter() || it == '/' }) head else null
}

fun hijriFor(date: LocalDate, adjustDays: Int): Hijri? = runCatching {
    val hijrah = HijrahDate.from(date.plusDays(adjustDays.toLong()))
    Hijri(
        hijrah.get(ChronoField.YEAR),
        hijrah.get(ChronoField.MONTH_OF_YEAR),
        hijrah.get(ChronoField.DAY_OF_MONTH),
    )
}.getOrNull()
