package bh.prayerclocks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import kotlin.coroutines.resume

// Location → the mosque nearest you (Android).
object NearbyMosques {

    val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    // Devices without GPS hardware are not offered the location lookup.
    fun available(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)

    /**
     * Either permission is enough, so coarse-only access still counts as granted.
     */
    fun granted(context: Context): Boolean =
        permissions.any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    // The phone's position: the most accurate last known fix from the past five minutes,
    // else a fresh fix from the first of fused/gps/network within the timeout, else the
    // newest last known fix. Null when there is none.
    suspend fun position(context: Context, timeoutMs: Long = 15_000): Location? {
        if (!granted(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = lm.getProviders(true)

        // A provider whose last known fix throws is skipped. Fixes older than five minutes are
        // dropped, and the smallest accuracy radius wins.
        providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 5 * 60_000L }
            .minByOrNull { it.accuracy }
            ?.let { return it }

        // Only enabled providers are tried, in this order of preference. With none enabled there
        // is no fresh request and no stale fallback.
        val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER).firstOrNull { it in providers } ?: return null
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                @Suppress("DEPRECATION")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val signal = CancellationSignal()
                    // Timeout cancellation also cancels the platform request.
                    cont.invokeOnCancellation { signal.cancel() }
                    // A null delivered here falls through the elvis below, just like a timeout.
                    lm.getCurrentLocation(provider, signal, context.mainExecutor) { cont.resume(it) }
                } else {
                    val listener = LocationListener { cont.resume(it) }
                    // Timeout cancellation also removes the update request.
                    cont.invokeOnCancellation { lm.removeUpdates(listener) }
                    lm.requestSingleUpdate(provider, listener, context.mainLooper)
                }
            }
        } ?: providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } // stale beats empty
    }

    // Straight-line metres to a mosque with coordinates, null to one without.
    fun distance(here: Location, m: Mosque): Float? {
        val lat = m.lat ?: return null
        val lon = m.lon ?: return null
        // distanceBetween writes the distance into the first slot, so one slot is enough.
        val out = FloatArray(1)
        Location.distanceBetween(here.latitude, here.longitude, lat, lon, out)
        return out[0]
    }

    // Below 1 km rounded down to 10 m; otherwise km, with one decimal below 10 km.
    fun distanceText(lang: Lang, metres: Float): String {
        val ar = lang == Lang.AR
        // For example, 987.6 m gives "980 m", 1234 m gives "1.2 km" and 12345 m gives "12 km".
        // Locale.US keeps the decimal point the same on every device.
        return if (metres < 1000f) localDigits("${(metres / 10).toInt() * 10}") +
            (if (ar) " م" else " m")
        else localDigits(if (metres < 10_000f) "%.1f".format(Locale.US, metres / 1000)
            else "%.0f".format(Locale.US, metres / 1000)) + (if (ar) " كم" else " km")
    }
}
