package bh.prayerclocks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Held in Compose state, so composables that read indic recompose when it changes.
 */
object Digits {
    /** Whether numerals show in Arabic-Indic form. */
    var indic by mutableStateOf(false)
}

/** [String.localDigits] in call form. */
fun localDigits(s: String): String = s.localDigits()
