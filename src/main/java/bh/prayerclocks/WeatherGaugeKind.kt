/*
 * Chooses the gauge's colour bands, default range, unit and label.
 */
package bh.prayerclocks

enum class WeatherGaugeKind {
    Temperature,
    Humidity,
}
