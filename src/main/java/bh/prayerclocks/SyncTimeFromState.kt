package bh.prayerclocks

import androidx.compose.runtime.MutableState

/** Reads the current [TimeSyncSettings] from its state and runs a time sync with them. */
private suspend fun syncTimeFromState(timeSync: MutableState<TimeSyncSettings>) {
    // Reads value once, so later state changes don't affect this sync.
    runTimeSync(timeSync.value)
}
