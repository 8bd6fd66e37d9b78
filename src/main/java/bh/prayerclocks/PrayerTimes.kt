/*
 * Computes six daily prayer times for a Gregorian date, given as minutes after midnight, and
 * formats them as HH:MM. calculate turns the date into a Julian day and offsets it for each event.
 * Each event calls solarLR for solar longitude and radius vector, then equat for right ascension
 * and declination, then civilTime to get decimal hours in zone TZ. Fajr and Shorooq use the
 * LAT_E/LON_E pair, and the other four events use LAT_W/LON_W. The object holds no mutable state,
 * so calls need no order.
 */
package bh.prayerclocks

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.math.truncate

/**
 * Расчёт времён намаза. Результат — минуты от 00:00.
 */
object PrayerTimes {
    /**
     * Multiplying by RD turns degrees into radians, and dividing by it turns radians back into
     * degrees, as rightAscensionNoAtan2 does.
     */
    private const val RD = PI / 180.0
    private const val HRD = 3.8197186342054885
    private const val S0 = 0.017771
    private const val SDSL = 0.99726956634
    /**
     * Adds 0.008333333 h, which is 0.5 minute, to Maghrib before toMinutes truncates it.
     */
    private const val HLFMIN = 0.008333333
    private const val LAT_W = 26.21736874388441
    private const val LON_W = 50.43795620791535
    private const val LAT_E = 26.271850637349146
    private const val LON_E = 50.681357769032246
    private const val TZ = 3.0

    /**
     * Each field is minutes after 00:00 in the range 0..1439, because toMinutes wraps its input
     * modulo 24 hours.
     */
    data class Day(
        val fajr: Int,
        val shorooq: Int,
        val dhuhr: Int,
        val asr: Int,
        val maghrib: Int,
        val isha: Int
    )

    /**
     * ra is in hours, and sndc and csdc are the sine and cosine of the solar declination.
     */
    private class Equat(val ra: Double, val sndc: Double, val csdc: Double)
    private class SolarLR(val sgl: Double, val radvec: Double)

    fun calculate(year: Int, month: Int, day: Int): Day {
        // опорная юлианская дата дня
        val jdn = julianDayNoonUTC(year, month, day) - 0.14044349163464945

        // Fajr
        val fajr = sunEvent(jdn - 0.31, LAT_E, LON_E, -0.309016994, true)

        // Shorooq
        val shorooq = sunEvent(jdn - 0.25, LAT_E, LON_E, -0.0145438976, true)

        // Dhuhr
        val dhuhrT = dhuhr(jdn)

        // Asr
        val asr = asr(jdn)

        // Maghrib
        val maghrib = sunEvent(jdn + 0.25, LAT_W, LON_W, -0.0145438976, false) + HLFMIN

        // Isha
        val isha = sunEvent(jdn + 0.31, LAT_W, LON_W, -0.309016994, false)

        /**
         * Each decimal-hour value is wrapped into [0, 24) and truncated to a whole minute.
         */
        return Day(
            toMinutes(fajr),
            toMinutes(shorooq),
            toMinutes(dhuhrT),
            toMinutes(asr),
            toMinutes(maghrib),
            toMinutes(isha)
        )
    }

    /** Строка "HH:MM" (ЧЧ:ММ) для времени в минутах. */
    fun format(minutes: Int): String {
        // For example, 75 gives h = 1 and m = 15, which formats as "01:15".
        val h = minutes / 60
        val m = minutes % 60
        return String.format(Locale.US, "%02d:%02d", h, m)
    }

    private fun rem360(x: Double): Double = mod(x, 360.0)

    private fun remrd(x: Double): Double = rem360(x) * RD

    /**
     * Unlike Kotlin's %, this keeps the result in [0, y) for positive y, so mod(-30.0, 360.0)
     * gives 330.0.
     */
    private fun mod(x: Double, y: Double): Double {
        var m = x % y
        if (m < 0.0) m += y
        return m
    }

    /** Десятичные часы -> минуты от 00:00. */
    private fun toMinutes(decimalHours: Double): Int {
        val hours = mod(decimalHours, 24.0)
        val whole = truncate(hours)
        // For example, 25.5 wraps to 1.5, which gives 60 + 30 = 90 minutes. The 1e-09 stops a
        // value like 29.9999999 minutes from truncating to 29.
        return whole.toInt() * 60 + truncate((hours - whole) * 60.0 + 1e-09).toInt()
    }

    /** Юлианская дата на полдень для григорианской даты. */
    private fun julianDayNoonUTC(year: Int, month: Int, day: Int): Double {
        var y = year
        var m = month
        // January and February are counted as months 13 and 14 of the previous year. For
        // 2000-01-01, y = 1999, m = 13 and correction = 2 − 19 + 4 = −13. The result is then
        // 2452653 + 428 + 1 − 13 − 1524.5 + 0.5 = 2451545.0.
        if (m <= 2) {
            y--
            m += 12
        }
        val century = truncate(y / 100.0)
        val correction = 2 - century + truncate(century / 4)
        return truncate((y + 4716) * 365.25) + truncate((m + 1) * 30.6001) + day + correction - 1524.5 + 0.5
    }

    /** Долгота Солнца (градусы) и радиус-вектор. */
    private fun solarLR(jdn: Double): SolarLR {
        // t counts Julian centuries of 36525 days from 2415020.0.
        val t = (jdn - 2415020.0) / 36525.0
        val t2 = t * t
        val t20 = 20.2 * t
        val anomaly = remrd(
            35999.04975 * t + 358.475833 - 0.00015 * t2 - t2 * t * 3.3e-06 -
                sin((51.2 + t20) * RD) * 0.001778
        )
        val ecc = 0.01675104 - 4.18e-05 * t - 1.26e-07 * t2
        val center = (1.91946 - 0.004789 * t - 1.4e-05 * t2) * sin(anomaly) +
            (0.020094 - 0.0001 * t) * sin(2.0 * anomaly) + sin(3.0 * anomaly) * 0.000293
        // center is in degrees, so remrd converts it before it is added to the anomaly in radians.
        val trueAnomaly = anomaly + remrd(center)
        val arg1 = remrd(22518.7541 * t + 153.23)
        val arg2 = remrd(45037.5082 * t + 216.57)
        val arg3 = remrd(32964.3577 * t + 312.69)
        val arg4 = remrd(445267.1142 * t + 350.74 - t2 * 0.00144)
        val arg5 = remrd(t20 + 231.19)
        val arg6 = remrd(65928.7155 * t + 353.4)
        // sgl stays in degrees within [0, 360), and equat converts it to radians.
        val sgl = rem360(
            36000.76892 * t + 279.69668 + 0.0003025 * t2 + center + cos(arg1) * 0.00134 +
                cos(arg2) * 0.00154 + cos(arg3) * 0.002 + sin(arg4) * 0.00179 +
                sin(arg5) * 0.00178
        )
        // solar rad vector
        val radvec = (1.0 - ecc * ecc) * 1.0000002 / (ecc * cos(trueAnomaly) + 1.0) + sin(arg1) * 5.43e-06 +
            sin(arg2) * 1.575e-05 + sin(arg3) * 1.627e-05 + cos(arg4) * 3.076e-05 +
            sin(arg6) * 9.27e-06
        return SolarLR(sgl, radvec)
    }

    private fun equat(jdn: Double, sgl: Double): Equat {
        val t = (jdn - 2415020.0) / 36525.0
        val t2 = t * t
        val l = sgl * RD
        // e is the obliquity in radians. csdc is the non-negative root, since the declination lies
        // within ±90°.
        val e = (23.452294 - t * 0.0130125 - t2 * 1.64e-06 + t2 * t * 5.03e-07) * RD
        val ra = rightAscensionNoAtan2(cos(e) * sin(l), cos(l))
        val sndc = sin(e) * sin(l)
        val csdc = sqrt(1.0 - sndc * sndc)
        return Equat(ra, sndc, csdc)
    }

    /** Прямое восхождение в часах без atan2. */
    private fun rightAscensionNoAtan2(ydi: Double, xdi: Double): Double {
        // atan only covers −90°..90°, so 180° is added for x < 0 and 360° for negatives. For
        // example, y = −1 and x = −1 give 45 + 180 = 225°, which is 15 hours.
        val res = if (abs(xdi) < 1e-15) {
            if (ydi >= 0.0) 90.0 else 270.0
        } else {
            var deg = atan(ydi / xdi) / RD
            if (xdi < 0.0) deg += 180.0
            if (deg < 0.0) deg += 360.0
            deg
        }
        return res / 15.0
    }

    /**
     * sinAltitude enters the hour-angle formula as the sine of the target altitude, not as an angle.
     */
    private fun sunEvent(jdn: Double, lat: Double, lng: Double, sinAltitude: Double, morning: Boolean): Double {
        val latRad = RD * lat
        val sinLat = sin(latRad)
        val cosLat = cos(latRad)
        val eq = equat(jdn, solarLR(jdn).sgl)
        // The clamp keeps the acos argument within [−1, 1]. When the Sun never reaches the
        // altitude, the hour angle saturates instead of becoming NaN.
        val hourAngle = acos(
            max(-1.0, min(1.0, (sinAltitude - eq.sndc * sinLat) / (eq.csdc * cosLat)))
        ) * HRD
        // Morning events lie before transit, so the hour angle is taken as 24 − H.
        val h = if (morning) 24.0 - hourAngle else hourAngle
        return civilTime(jdn, mod(eq.ra + h, 24.0), lng, TZ)
    }

    private fun dhuhr(jdn: Double): Double {
        val lr = solarLR(jdn)
        val eq = equat(jdn, lr.sgl)
        // The offset added to ra shrinks as the radius vector grows.
        val correction = S0 / lr.radvec
        return civilTime(jdn, mod(eq.ra + correction, 24.0), LON_W, TZ)
    }

    private fun asr(jdn: Double): Double {
        val m = jdn + 0.125
        val sinLat = sin(LAT_W * RD)
        val cosLat = cos(LAT_W * RD)
        val eq = equat(m, solarLR(m).sgl)
        // asin(sndc) is the declination, so tan(lat − dec) is the noon shadow ratio. Adding 1 and
        // taking atan(1/…) gives the altitude at which a shadow equals the noon shadow plus the
        // object's length.
        val hourAngle = acos(
            max(
                -1.0,
                min(
                    1.0,
                    (sin(atan(1.0 / (tan(LAT_W * RD - asin(eq.sndc)) + 1.0))) - eq.sndc * sinLat) /
                        (eq.csdc * cosLat)
                )
            )
        ) * HRD
        return civilTime(m, mod(eq.ra + hourAngle, 24.0), LON_W, TZ)
    }

    /**
     * Местное звёздное время -> гражданское время пояса.
     *
     * @param gstHrs местное звёздное время (часы)
     * @param lng    долгота
     * @param tzc    часовой пояс
     */
    private fun civilTime(jd: Double, gstHrs: Double, lng: Double, tzc: Double): Double {
        // d is measured from the 0h instant of jd's day, not from jd itself.
        val d = (truncate(jd + 0.5) - 0.5 - 2451545.0) / 36525.0
        var localGst = gstHrs - lng / 15.0 -
            mod(2400.051337 * d + 6.697374558 + 2.58622e-05 * d * d - 1.722222e-09 * d * d * d, 24.0)
        if (localGst < 0.0) localGst += 24.0
        // SDSL scales sidereal hours to solar hours. The final mod wraps the zoned time into [0,
        // 24).
        return mod((localGst * SDSL) + tzc, 24.0)
    }
}
