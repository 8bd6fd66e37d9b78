package bh.prayerclocks

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key-event body: counts every key-down other than Back and consumes it only while focus is not
 * shown. Back is never consumed, so it keeps its normal behaviour.
 */
internal class KeyPressFocusHandler(
    private val showFocusState: MutableState<Boolean>,
    private val keyPressesState: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-ups and Back pass through uncounted; returning false lets other handlers see them.
        if (event.type != KeyEventType.KeyDown || event.key == Key.Back) return false
        // While focus is hidden, key-downs are consumed after counting, so focused controls don't
        // receive them.
        val handled = !showFocusState.value
        // Counted whether or not the event is consumed.
        keyPressesState.intValue = keyPressesState.intValue + 1
        return handled
    }
}
