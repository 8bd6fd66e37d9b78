package bh.prayerclocks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Last clock sync time, with optional error and measured latency. */
object TimeSyncStatus {
    /**
     * Starts at 0 until the first sync is recorded; Compose state, so readers recompose on change.
     */
    var lastSync by mutableLongStateOf(0L)
    var lastError: String? by mutableStateOf(null)
    var latencyMs by mutableLongStateOf(0L)
}
