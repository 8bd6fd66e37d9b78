package bh.prayerclocks

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState

/** Request a location fix for the mosque picker; clears the locating flag and records the fix or its absence. */
internal suspend fun locateMosques(
    context: Context,
    locating: MutableState<Boolean>,
    noFix: MutableState<Boolean>,
    here: MutableState<Location?>,
) {
    val fix = NearbyMosques.position(context)
    // Locating is cleared on both outcomes; a null fix sets noFix and leaves here untouched.
    locating.value = false
    if (fix == null) noFix.value = true else here.value = fix
}
