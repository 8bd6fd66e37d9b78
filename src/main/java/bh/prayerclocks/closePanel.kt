/*
 * Sets the shared open flag to false, which hides the panel.
 */
package bh.prayerclocks

import androidx.compose.runtime.MutableState

/** Closes the panel. */
internal fun closePanel(open: MutableState<Boolean>) {
    open.value = false
}
