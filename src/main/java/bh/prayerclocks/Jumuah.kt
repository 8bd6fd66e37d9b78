package bh.prayerclocks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Whether today's Dhuhr is Jumu'ah, as observable state.
object Jumuah {
    /**
     * As Compose state, names that read it update when it changes.
     */
    var today by mutableStateOf(false)
}
