/*
 * Runs the online slide sync for a mosque's id and keeps syncing true while it runs.
 */
package bh.prayerclocks

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun syncOnlineSlides(context: Context, mosque: Mosque, syncing: MutableState<Boolean>) {
    syncing.value = true
    OnlineSlides.sync(context, mosque.id)
    syncing.value = false
}
