/*
 * Supplies the clock's Arabic and English display text, plus small text helpers. The helpers
 * convert a 24-hour time to 12-hour form, optionally swap in Arabic-Indic digits, turn a Gregorian
 * date into a Hijri day and filter notice lines by a leading code word. Functions in Texts take a
 * Lang and mostly return the phrase for that language. A few build on others: azkarTitle uses
 * prayerName and iqamaSummary uses time12. scheduledFor calls noticeCode to separate a line's code
 * from its text, then judges the code against a Hijri value, such as hijriFor returns, and a
 * Friday flag.
 */
package bh.prayerclocks

import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.util.Locale

const val DUHA_AFTER_SUNRISE = 15

/** Formats a 24-hour time as a 12-hour time with a language-specific suffix. */
fun time12(lang: Lang, hour: Int, minute: Int, second: Int? = null): Time12 {
    // hour % 12 maps 13..23 to 1..11 and both 0 and 12 to 0, which is then shown as 12: 0 → 12, 12
    // → 12, 15 → 3.
    var hour12 = hour % 12
    if (hour12 == 0) hour12 = 12
    // A null second selects the variant formatted from hour and minute only; otherwise the second
    // is passed as a third argument.
    val text = if (second == null) {
        String.format(Locale.US, "", hour12, minute)
    } else {
        String.format(Locale.US, "", hour12, minute, second)
    }
    // The suffix depends only on whether the 24-hour hour is below 12, so 0:05 and 11:59 share one
    // suffix and 12:00 takes the other. This when has no else, so Lang has only AR and EN, and a
    // new language needs a branch here.
    val suffix = when (lang) {
        Lang.AR -> if (hour < 12) "" else ""
        Lang.EN -> if (hour < 12) "" else ""
    }
    return Time12(lang, text, suffix)
}

/** Replaces ASCII digits with Arabic-Indic digits when enabled. */
fun String.localDigits(): String {
    // When Digits.indic is false the receiver itself is returned unchanged.
    if (!Digits.indic) return this
    val builder = StringBuilder()
    for (c in this) {
        // Each ASCII digit is shifted by a fixed code-point offset of 1584, so '0'..'9' land on
        // the consecutive Arabic-Indic digits. Every other character is kept as it is, including
        // digits that are already Arabic-Indic.
        builder.append(if (c in '0'..'9') c + 1584 else c)
    }
    return builder.toString()
}

/** Keeps the lines whose leading code (if any) applies to the given Hijri date / weekday. */
fun scheduledFor(lines: List<String>, hijri: Hijri?, friday: Boolean): List<String> =
    lines.mapNotNull { raw ->
        if (raw.startsWith("#")) return@mapNotNull null
        // A code is only a first word made of upper-case letters, digits and '/', so ordinary text
        // lines get a null code and are shown unless blank.
        val code = noticeCode(raw)
        // With a code, the text is everything after the first space, so "JOMOA Khutbah at 12"
        // becomes "Khutbah at 12"; without one the whole raw line is kept.
        val line = if (code != null) raw.substringAfter(' ') else raw
        val body = line.trim().trim(*charArrayOf())
        // A null hijri makes month null and day 0. Then every date-based rule below fails, and
        // only uncoded lines and JOMOA lines can appear.
        val month = hijri?.month
        val day = hijri?.day ?: 0
        // Each code maps to a visibility test. For example, TAKBIR shows on days 1–3 of month 10
        // and days 10–13 of month 12, so month 12 day 11 passes and month 12 day 14 does not.
        val show = when (code) {
            null -> true
            "JOMOA" -> friday
            "", "" -> month == 12 && day <= 10
            "TAKBIR" -> (month == 10 && day <= 3) || (month == 12 && day in 10..13)
            "" -> month == 9 && day >= 20
            "" -> day in 12..15
            else -> if ('/' in code) {
                // A code containing '/' is shown only when its integer parts number exactly two
                // and equal the Hijri month and then the day. Tokens that are not integers are
                // dropped by toIntOrNull before the count.
                val parts = code.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
                parts.size == 2 && month != null && parts[0] == month && parts[1] == day
            } else {
                // Any other code, such as an unrecognised upper-case word, hides the line.
                false
            }
        }
        // A line whose text is empty after trimming is dropped even when its rule matches, e.g. a
        // bare "JOMOA " with a trailing space.
        if (show && body.isNotEmpty()) body else null
    }

/** Returns the leading code word of a line (upper-case letters, digits, '/'), or null. */
fun noticeCode(line: String): String? {
    // Only the text before the first space can be a code.
    val head = line.substringBefore(' ')
    // An empty head (the line starts with a space) or a line with no space at all has no code, so
    // a lone word like "JOMOA" is treated as plain text.
    if (head.isEmpty() || head == line) return null
    // Any lower-case letter or other symbol disqualifies the head. Arabic letters are not
    // upper-case for Char.isUpperCase, so an Arabic first word is never a code.
    if (!head.all { it.isUpperCase() || it.isDigit() || it == '/' }) return null
    // The head must hold at least one letter or '/', so a leading number such as "2026 schedule"
    // stays text, while "10/1" or "JOMOA" qualify.
    return if (head.any { it.isLetter() || it == '/' }) head else null
}

/**
 * Shifts the date by adjustDays before converting, so an adjustment of 1 reports the next day's
 * Hijri date and -1 the previous day's. Any exception from the conversion, such as a date outside
 * the range HijrahDate supports, yields null instead of propagating.
 */
fun hijriFor(date: LocalDate, adjustDays: Int): Hijri? = runCatching {
    val hijrah = HijrahDate.from(date.plusDays(adjustDays.toLong()))
    Hijri(
        hijrah.get(ChronoField.YEAR),
        hijrah.get(ChronoField.MONTH_OF_YEAR),
        hijrah.get(ChronoField.DAY_OF_MONTH),
    )
}.getOrNull()

/** Bilingual display strings. */
object Texts {

    const val DEFAULT_TITLE = "مسجد النور"
    const val DUA_AFTER_ADHAN =
        "اللهم رب هذه الدعوة التامة، والصلاة القائمة، آت محمدًا الوسيلة والفضيلة، وابعثه المقام المحمود الذي وعدته"
    const val DUA_BETWEEN = "الدعاء بين الأذان والإقامة لا يُرد"

    private val weekdaysAr = listOf(
        "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت", "الأحد"
    )
    private val weekdaysEn = listOf(
        "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
    )

    private val monthsAr = listOf(
        "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
    )
    private val monthsEn = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )

    private val hijriMonthsAr = listOf(
        "محرم", "صفر", "ربيع الأول", "ربيع الآخر",
        "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان",
        "رمضان", "شوال", "ذو القعدة", "ذو الحجة"
    )
    private val hijriMonthsEn = listOf(
        "Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Akhir",
        "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Shaban",
        "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah"
    )

    // Clamps the month into 1..12 before indexing, so 0 gives the first name and 13 the last
    // instead of throwing.
    fun hijriMonth(lang: Lang, month: Int): String =
        if (lang == Lang.AR) hijriMonthsAr[(month - 1).coerceIn(0, 11)]
        else hijriMonthsEn[(month - 1).coerceIn(0, 11)]

    /** "الاثنين 14 رجب 1447 هـ" or "Monday 14 Rajab 1447 AH". */
    fun hijriLine(lang: Lang, date: LocalDate, hijri: Hijri): String {
        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, matching the Monday-first order
        // of weekdaysAr and weekdaysEn.
        val wd = date.dayOfWeek.value - 1 // 0 = Monday
        // Unlike hijriMonth, this indexes the month directly, so hijri.month must already be 1..12
        // or the lookup throws.
        return if (lang == Lang.AR) {
            "${weekdaysAr[wd]} ${hijri.day} ${hijriMonthsAr[hijri.month - 1]} ${hijri.year} هـ"
        } else {
            "${weekdaysEn[wd]} ${hijri.day} ${hijriMonthsEn[hijri.month - 1]} ${hijri.year} AH"
        }
    }

    /** "14 يناير 2026 م" or "14 January 2026". */
    fun gregorianLine(lang: Lang, date: LocalDate): String =
        if (lang == Lang.AR)
            "${date.dayOfMonth} ${monthsAr[date.monthValue - 1]} ${date.year} م"
        else
            "${date.dayOfMonth} ${monthsEn[date.monthValue - 1]} ${date.year}"

    /** Prayer display name; Arabic names are prefixed with صلاة. */
    fun prayerName(lang: Lang, prayer: Prayer): String = if (lang == Lang.AR)
        "صلاة ${prayer.arabicName()}" else prayer.englishName()

    fun iqamaWord(lang: Lang): String = if (lang == Lang.AR) "إقامة" else "Iqama"

    fun iqamaTitle(lang: Lang): String = if (lang == Lang.AR)
        "وقت الإقامة" else "Iqama time"

    fun relative(lang: Lang): String = if (lang == Lang.AR) "بعد الأذان" else "After adhan"

    fun fixed(lang: Lang): String = if (lang == Lang.AR) "وقت ثابت" else "Fixed time"

    fun minutesUnit(lang: Lang): String = if (lang == Lang.AR) "دقيقة" else "min"

    fun settingsTitle(lang: Lang): String = if (lang == Lang.AR) "الإعدادات" else "Settings"

    fun languageLabel(lang: Lang): String = if (lang == Lang.AR) "اللغة" else "Language"

    fun fontLabel(lang: Lang): String = if (lang == Lang.AR) "الخط العربي" else "Arabic font"

    fun faceLabel(lang: Lang): String = if (lang == Lang.AR) "وجه الساعة" else "Clock face"

    fun hijriAdjustLabel(lang: Lang): String =
        if (lang == Lang.AR) "تعديل التاريخ الهجري (أيام)" else "Hijri date adjustment (days)"

    fun done(lang: Lang): String = if (lang == Lang.AR) "تم" else "Done"

    // --- Adhan and iqama ------------------------------------------------------

    fun adhanNow(lang: Lang): String =
        if (lang == Lang.AR) "حان الآن موعد أذان" else "It is now time for the adhan of"

    fun iqamaIn(lang: Lang): String = if (lang == Lang.AR) "الإقامة بعد" else "Iqama in"

    fun gaugeCaption(lang: Lang): String =
        if (lang == Lang.AR) "دقيقة على الإقامة" else "minutes to iqama"

    // n is inserted exactly as given, so the caller decides its digits.
    fun gaugeOf(lang: Lang, n: String): String =
        if (lang == Lang.AR) "(من $n دقيقة)" else "($n min total)"

    fun adhanIn(lang: Lang): String = if (lang == Lang.AR) "الأذان بعد" else "Adhan in"

    fun phoneOff(lang: Lang): String =
        if (lang == Lang.AR) "من فضلك أغلق الهاتف" else "Please switch off your phone"

    fun prayingNow(lang: Lang): String = if (lang == Lang.AR) "الصلاة قائمة" else "Prayer in progress"

    // --- Extra screens ------------------------------------------------------

    fun screensLabel(lang: Lang): String =
        if (lang == Lang.AR) "شاشات الأذان والصلاة" else "Adhan and prayer screens"

    fun adhanIqamaScreens(lang: Lang): String =
        if (lang == Lang.AR) "شاشة الأذان والعد التنازلي للإقامة" else "Adhan screen and iqama countdown"

    fun prayingScreen(lang: Lang): String =
        if (lang == Lang.AR) "شاشة الصلاة بعد الإقامة" else "Prayer screen after iqama"

    fun prayerLength(lang: Lang): String =
        if (lang == Lang.AR) "مدة الصلاة" else "Prayer length"

    // --- Auto start-up ------------------------------------------------------

    fun autoStartLabel(lang: Lang): String =
        if (lang == Lang.AR) "التشغيل التلقائي" else "Start-up"

    fun autoStart(lang: Lang): String =
        if (lang == Lang.AR) "تشغيل التطبيق عند تشغيل الجهاز"
        else "Open the app when the device starts"

    fun allowOverlay(lang: Lang): String =
        if (lang == Lang.AR) "السماح بالظهور فوق التطبيقات (مطلوب للتشغيل التلقائي)"
        else "Allow display over other apps (needed for start-up)"

    // --- Sound alerts -------------------------------------------------------

    fun soundLabel(lang: Lang): String =
        if (lang == Lang.AR) "التنبيه الصوتي" else "Sound alerts"

    fun soundOn(lang: Lang): String =
        if (lang == Lang.AR) "صوت طويل عند الأذان وقصير عند الإقامة"
        else "Long beep at adhan, short beep at iqama"

    fun testAdhan(lang: Lang): String =
        if (lang == Lang.AR) "تجربة صوت الأذان" else "Test adhan beep"

    fun testIqama(lang: Lang): String =
        if (lang == Lang.AR) "تجربة صوت الإقامة" else "Test iqama beep"

    // --- Sunrise & Duha -----------------------------------------------------

    fun sunriseLine(lang: Lang, sunrise: String, duha: String): String =
        if (lang == Lang.AR) "الشروق $sunrise · الضحى $duha"
        else "Sunrise $sunrise · Duha $duha"

    fun sunrise(lang: Lang): String = if (lang == Lang.AR) "الشروق" else "Sunrise"

    fun duha(lang: Lang): String = if (lang == Lang.AR) "الضحى" else "Duha"

    /** "to Dhuhr iqama" / "المتبقي للظهر" / etc. */
    fun remaining(lang: Lang, prayer: Prayer, toIqama: Boolean): String =
        if (lang == Lang.EN) {
            val name = prayer.englishName()
            if (toIqama) "to $name iqama" else "to $name"
        } else {
            // The Arabic wording names the prayer only before the adhan. It strips a leading "ال"
            // from arabicName and appends the rest after "لل". The iqama form is a fixed phrase
            // with no prayer name.
            if (toIqama) "المتبقي للإقامة"
            else "المتبقي لل" + prayer.arabicName().removePrefix("ال")
        }

    // --- Ghurubi (sunset) time ----------------------------------------------

    /** Arabic period word for a marker; unknown markers are returned as they are. */
    fun periodWord(lang: Lang, marker: String): String {
        // lang is not consulted. The four Arabic markers, including the two ghurubiMarker returns
        // for Arabic, gain their longer forms, while the English "day" and "night" fall through
        // unchanged.
        return when (marker) {
            "ص" -> "صباحاً"
            "م" -> "مساءً"
            "نهار" -> "نهاراً"
            "ليل" -> "ليلاً"
            else -> marker
        }
    }

    fun iqamaHandsLabel(lang: Lang): String =
        if (lang == Lang.AR) "عقارب الإقامة" else "Iqama hands"

    fun iqamaHandsOn(lang: Lang): String = if (lang == Lang.AR)
        "عرض وقت الإقامة بعقربين باللون الأخضر في ساعة كل صلاة"
    else
        "Show each prayer's iqama time as a second pair of green hands"

    fun jumuahLabel(lang: Lang): String = if (lang == Lang.AR) "صلاة الجمعة" else "Friday prayer"

    fun jumuahOn(lang: Lang): String = if (lang == Lang.AR)
        "يوم الجمعة: الظهر يصبح صلاة الجمعة مع شاشة الخطبة"
    else
        "On Fridays, Dhuhr becomes Jumu'ah with a khutbah screen"

    fun jumuahAtDhuhr(lang: Lang): String = if (lang == Lang.AR) "الأذان بوقت الظهر" else "Adhan at Dhuhr time"

    fun khutbahLength(lang: Lang): String = if (lang == Lang.AR) "من الأذان إلى الإقامة (الخطبة)" else "From adhan to iqama (khutbah)"

    fun khutbahNow(lang: Lang): String = if (lang == Lang.AR) "خطبة الجمعة" else "Friday khutbah"

    fun khutbahQuiet(lang: Lang): String = if (lang == Lang.AR)
        "أنصتوا للخطبة، ومن فضلكم أغلقوا الهواتف"
    else
        "Please listen to the khutbah and switch off your phone"

    // --- Azkar ----------------------------------------------------------------

    fun azkarLabel(lang: Lang): String = if (lang == Lang.AR) "الأذكار بعد الصلاة" else "Azkar after prayers"

    fun azkarOn(lang: Lang): String = if (lang == Lang.AR)
        "عرض أذكار ما بعد الصلاة، وأذكار الصباح بعد الفجر والمساء بعد العصر"
    else
        "Show azkar after each prayer, morning azkar after Fajr and evening azkar after Asr"

    // The Arabic AFTER title goes through prayerName, so it carries the صلاة prefix; the English
    // one uses the bare English name. MORNING and EVENING ignore prayer.
    fun azkarTitle(lang: Lang, set: AzkarSet, prayer: Prayer): String = when (set) {
        AzkarSet.AFTER -> if (lang == Lang.AR) "أذكار بعد ${prayerName(lang, prayer)}"
                          else "Azkar after ${prayer.englishName()}"
        AzkarSet.MORNING -> if (lang == Lang.AR) "أذكار الصباح" else "Morning azkar"
        AzkarSet.EVENING -> if (lang == Lang.AR) "أذكار المساء" else "Evening azkar"
    }

    // --- Screen saver ---------------------------------------------------------

    fun saverLabel(lang: Lang): String = if (lang == Lang.AR) "شاشة التوفير" else "Screen saver"

    fun saverOn(lang: Lang): String =
        if (lang == Lang.AR) "ساعة خافتة في أوقات الهدوء" else "A dim clock at quiet times"

    fun saverHint(lang: Lang): String = if (lang == Lang.AR)
        "بعد الضحى بنصف ساعة حتى قبل الظهر بربع ساعة، وبعد العشاء بنصف ساعة حتى قبل الفجر بربع ساعة. أي زر أو لمسة يوقفها 5 دقائق."
    else
        "From half an hour after Duha to a quarter of an hour before Dhuhr, " +
            "and from half an hour after Isha to a quarter of an hour before Fajr. " +
            "Any key or touch pauses it for 5 minutes."

    // The composed line, prayer name and countdown together, is passed to localDigits.
    fun nextPrayerIn(lang: Lang, prayer: Prayer, countdown: String): String = localDigits(
        if (lang == Lang.AR) "${prayerName(lang, prayer)} بعد $countdown"
        else "${prayer.englishName()} in $countdown"
    )

    // --- Weather & temperature ------------------------------------------------

    fun weatherLabel(lang: Lang): String =
        if (lang == Lang.AR) "الطقس والحرارة" else "Weather and temperature"

    fun weatherOn(lang: Lang): String =
        if (lang == Lang.AR) "حرارة الخارج من الإنترنت (Open-Meteo) لموقع الجامع"
        else "Outdoor temperature from the internet (Open-Meteo) at the mosque"

    fun sensorOn(lang: Lang): String =
        if (lang == Lang.AR) "حرارة ورطوبة الداخل من حساس ESP32"
        else "Indoor temperature and humidity from the ESP32 sensor"

    fun sensorUrl(lang: Lang): String = if (lang == Lang.AR) "عنوان الحساس" else "Sensor address"

    fun outdoor(lang: Lang): String = if (lang == Lang.AR) "خارجي" else "Outside"

    fun outdoorGauge(lang: Lang): String =
        if (lang == Lang.AR) "الحرارة/الرطوبة الخارجية" else "Outdoor temperature/humidity"

    fun indoorGauge(lang: Lang): String =
        if (lang == Lang.AR) "الحرارة/الرطوبة الداخلية" else "Indoor temperature/humidity"

    fun indoor(lang: Lang): String = if (lang == Lang.AR) "داخلي" else "Inside"

    fun humidity(lang: Lang): String = if (lang == Lang.AR) "الرطوبة" else "Humidity"

    // --- ESP32 time synchronisation ---------------------------------------------

    fun timeSyncLabel(lang: Lang): String =
        if (lang == Lang.AR) "مزامنة الوقت" else "Time synchronisation"

    fun timeSyncOn(lang: Lang): String =
        if (lang == Lang.AR) "ضبط الساعة من ساعة ESP32 الدقيقة كل دقيقة"
        else "Set the clock from the ESP32 precision clock every minute"

    fun timeSyncUrl(lang: Lang): String =
        if (lang == Lang.AR) "عنوان ساعة ESP32" else "ESP32 clock address"

    /** e.g. "Last synchronised at 2:05, 0.8 s from the device clock" */
    fun timeSyncDone(lang: Lang, at: String, diff: String, lastFailed: Boolean): String = when (lang) {
        // The failure note is appended only when lastFailed is true; at and diff are inserted as
        // the caller formatted them.
        Lang.AR -> "آخر مزامنة $at، الفرق عن ساعة الجهاز $diff ثانية" +
            if (lastFailed) " (تعذّر الاتصال الآن)" else ""
        Lang.EN -> "Last synchronised at $at, $diff s from the device clock" +
            if (lastFailed) " (not reachable now)" else ""
    }

    fun timeSyncFailed(lang: Lang): String =
        if (lang == Lang.AR) "تعذّر الاتصال بساعة ESP32، يُستخدم وقت الجهاز"
        else "ESP32 clock not reachable; using the device clock"

    fun timeSyncWaiting(lang: Lang): String =
        if (lang == Lang.AR) "جارٍ الاتصال…" else "Connecting…"

    // --- Screen design -----------------------------------------------------------

    fun styleLabel(lang: Lang): String =
        if (lang == Lang.AR) "تصميم الشاشة" else "Screen design"

    fun styleClocks(lang: Lang): String =
        if (lang == Lang.AR) "ساعات تناظرية" else "Analog clocks"

    fun styleClassic(lang: Lang): String =
        if (lang == Lang.AR) "لوحة كلاسيكية (التصميم السابق)" else "Classic board (previous design)"

    fun digitsLabel(lang: Lang): String = if (lang == Lang.AR) "الأرقام" else "Digits"

    fun tickerLabel(lang: Lang): String =
        if (lang == Lang.AR) "شريط الإعلانات" else "Scrolling notices"

    fun tickerOn(lang: Lang): String = if (lang == Lang.AR)
        "عرض شريط متحرك أسفل الشاشة (سطر لكل إعلان)"
    else
        "Show a scrolling line at the bottom (one notice per line)"

    fun verseLabel(lang: Lang): String = if (lang == Lang.AR)
        "آيات اللوحة الكلاسيكية (آية في كل سطر، تتغير كل دقيقة)"
    else
        "Verses on the classic board (one per line, a new one each minute)"

    fun pictureLabel(lang: Lang): String =
        if (lang == Lang.AR) "صورة الجامع" else "Mosque picture"

    fun mosqueLabel(lang: Lang): String = if (lang == Lang.AR) "الجامع" else "Mosque"

    fun pickMosque(lang: Lang): String = if (lang == Lang.AR) "اختيار الجامع" else "Choose the mosque"

    fun pickMosqueHint(lang: Lang): String = if (lang == Lang.AR)
        "يضبط اسم الشاشة وأوقات الإقامة وصورة الجامع من قائمة جوامع البحرين"
    else
        "Sets the screen title, iqama times and picture from the list of Bahrain mosques"

    fun searchMosque(lang: Lang): String =
        if (lang == Lang.AR) "ابحث بالاسم أو المنطقة" else "Search by name or area"

    // n is put into the sentence first, and then the whole phrase goes through localDigits.
    fun mosqueCount(lang: Lang, n: Int): String = localDigits(
        if (lang == Lang.AR) "$n جامع ومسجد" else "$n mosques"
    )

    fun cancel(lang: Lang): String = if (lang == Lang.AR) "إلغاء" else "Cancel"

    fun mosqueKind(lang: Lang, jami: Boolean): String = when (lang) {
        Lang.AR -> if (jami) "جامع (جمعة)" else "مسجد"
        Lang.EN -> if (jami) "Friday mosque" else "Mosque"
    }

    fun closed(lang: Lang): String = if (lang == Lang.AR) "مغلق" else "Closed"

    fun area(lang: Lang): String = if (lang == Lang.AR) "المنطقة" else "Area"

    fun governorateLabel(lang: Lang): String =
        if (lang == Lang.AR) "المحافظة" else "Governorate"

    // Keys other than the four known governorates return null, leaving any fallback to the caller.
    fun governorate(lang: Lang, key: String): String? = when (key) {
        "muharraq" -> if (lang == Lang.AR) "محافظة المحرق" else "Muharraq"
        "capital" -> if (lang == Lang.AR) "محافظة العاصمة" else "Capital"
        "northern" -> if (lang == Lang.AR) "المحافظة الشمالية" else "Northern"
        "southern" -> if (lang == Lang.AR) "المحافظة الجنوبية" else "Southern"
        else -> null
    }

    fun kindLabel(lang: Lang): String = if (lang == Lang.AR) "النوع" else "Type"

    fun imam(lang: Lang): String = if (lang == Lang.AR) "الإمام" else "Imam"

    fun directions(lang: Lang): String =
        if (lang == Lang.AR) "الاتجاهات في خرائط Google" else "Directions in Google Maps"

    fun openMap(lang: Lang): String = if (lang == Lang.AR) "فتح الموقع في الخرائط" else "Open in Maps"

    fun share(lang: Lang): String = if (lang == Lang.AR) "مشاركة" else "Share"

    fun shareText(lang: Lang, mosque: String): String = if (lang == Lang.AR)
        "مواقيت الصلاة والإقامة وموقع $mosque" else "Prayer and iqama times and the location of $mosque"

    fun noMapsApp(lang: Lang): String = if (lang == Lang.AR)
        "لا يوجد تطبيق خرائط أو متصفح على هذا الجهاز" else "No maps app or browser on this device"

    fun noIqama(lang: Lang): String = if (lang == Lang.AR) "لا توجد أوقات إقامة" else "No iqama times"

    /** e.g. "Iqama: Fajr 5:10 · Dhuhr 15 …"; a fixed time wins over minutes after adhan. */
    fun iqamaSummary(
        lang: Lang,
        minutes: List<Int>,
        fixed: List<Int> = List(5) { -1 },
    ): String = localDigits(
        (if (lang == Lang.AR) "الإقامة: " else "Iqama: ") +
            PRAYERS.indices.joinToString(" · ") { i ->
                val name = if (lang == Lang.AR) PRAYERS[i].arabic else PRAYERS[i].english
                // fixed[i] holds minutes after midnight and takes priority when non-negative: 310
                // gives hour 5, minute 10. A negative value, as in the default list of -1s, falls
                // back to minutes[i] shown as a plain number. Both lists need an entry for every
                // index of PRAYERS.
                val time = if (fixed[i] >= 0)
                    time12(lang, fixed[i] / 60, fixed[i] % 60).digits
                else "${minutes[i]}"
                "$name $time"
            }
    )

    fun showPicture(lang: Lang): String =
        if (lang == Lang.AR) "عرض صورة الجامع في اللوحة الكلاسيكية"
        else "Show the mosque's picture on the classic board"

    /** "Ghurubi (sunset) time" / "Zawali (noon) time". */
    fun timeSystem(lang: Lang, ghurubi: Boolean): String = when (lang) {
        Lang.AR -> if (ghurubi) "التوقيت الغروبي" else "التوقيت الزوالي"
        Lang.EN -> if (ghurubi) "Ghurubi (sunset) time" else "Zawali (noon) time"
    }

    fun ghurubiLabel(lang: Lang): String =
        if (lang == Lang.AR) "التوقيت الغروبي" else "Sunset (ghurubi) time"

    fun ghurubiOn(lang: Lang): String =
        if (lang == Lang.AR) "عرض الوقت الحالي وأوقات الصلوات الخمس بالتوقيت الغروبي (12:00 عند المغرب)"
        else "Show the current time and the five prayer times in sunset time (12:00 at Maghrib)"

    /** Day / night words. */
    fun ghurubiMarker(lang: Lang, night: Boolean): String = when (lang) {
        Lang.AR -> if (night) "ليل" else "نهار"
        Lang.EN -> if (night) "night" else "day"
    }

    fun titleLabel(lang: Lang): String =
        if (lang == Lang.AR) "عنوان الشاشة" else "Screen title"

    fun rotationLabel(lang: Lang): String =
        if (lang == Lang.AR) "تدوير الشاشة" else "Screen rotation"

    // Only 1 and -1 name a rotation; 0 and every other value, including 2, read as no rotation.
    fun rotationOption(lang: Lang, quarterTurns: Int): String = when (quarterTurns) {
        1 -> if (lang == Lang.AR) "90° يمين (شاشة عمودية)" else "90° right (vertical display)"
        -1 -> if (lang == Lang.AR) "90° يسار (شاشة عمودية)" else "90° left (vertical display)"
        else -> if (lang == Lang.AR) "بدون تدوير" else "No rotation"
    }
}
