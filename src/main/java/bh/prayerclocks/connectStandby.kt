/*
 * Checks the TV standby link by running powerStandby on the IO dispatcher, then shows success or
 * the error that the why callback turns into text.
 */
package bh.prayerclocks

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectStandby(
    lang: Lang,
    why: (String) -> String,
    context: Context,
    settings: MutableState<StandbySettings>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val error = withContext(Dispatchers.IO) { powerStandby(context, settings) }
    message.value = if (error == null) tr(lang, "✓ الاتصال بالتلفاز يعمل.", "✓ The TV accepts the key.") else why(error)
    // Busy is cleared here but never set, so the caller raises it before calling.
    busy.value = false
}
