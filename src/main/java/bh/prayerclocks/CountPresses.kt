package bh.prayerclocks

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Suspend body of the press-counting pointer input: every [PointerEventType.Press] seen in the
 * [PointerEventPass.Initial] pass increments [keyPresses]. Events are not consumed.
 */
internal suspend fun AwaitPointerEventScope.countPresses(
    keyPresses: MutableIntState,
) {
    // Loops until the pointer-input coroutine is cancelled; it never returns on its own.
    while (true) {
        // The Initial pass sees presses before children, and nothing is consumed, so taps still
        // reach them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) keyPresses.intValue = keyPresses.intValue + 1
    }
}
