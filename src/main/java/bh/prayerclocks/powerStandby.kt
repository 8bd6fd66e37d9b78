/*
 * Passes the current standby key to Standby.power; connectStandby treats null as success.
 */
package bh.prayerclocks

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun powerStandby(context: Context, settings: MutableState<StandbySettings>): String? =
    Standby.power(context, true, settings.value.key)
