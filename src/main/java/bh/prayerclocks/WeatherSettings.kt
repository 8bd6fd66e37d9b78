/*
 * Persists the weather and sensor switches and the sensor URL to SharedPreferences; save writes
 * them and load reads them back.
 */
package bh.prayerclocks

import android.content.SharedPreferences

/** Настройки погоды и датчика (выкл. по умолчанию). */
data class WeatherSettings(
    val weather: Boolean = false,
    val sensor: Boolean = false,
    val sensorUrl: String = DEFAULT_SENSOR_URL,
) {
    /**
     * The keys must match those read in load; apply() writes asynchronously.
     */
    fun save(prefs: SharedPreferences) = prefs.edit()
        .putBoolean("weather", weather)
        .putBoolean("sensor", sensor)
        .putString("sensorUrl", sensorUrl)
        .apply()

    companion object {
        // A missing sensorUrl becomes DEFAULT_SENSOR_URL, so the loaded URL is never null.
        fun load(prefs: SharedPreferences) = WeatherSettings(
            weather = prefs.getBoolean("weather", false),
            sensor = prefs.getBoolean("sensor", false),
            sensorUrl = prefs.getString("sensorUrl", null) ?: DEFAULT_SENSOR_URL,
        )
    }
}
