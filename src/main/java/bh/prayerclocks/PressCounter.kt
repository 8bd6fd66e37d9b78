/*
 * Adapts countPresses to a PointerInputEventHandler, so each pointer press raises the shared press
 * counter.
 */
package bh.prayerclocks

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer-input handler that counts presses into [keyPresses]. */
internal class PressCounter(private val keyPresses: MutableIntState) : PointerInputEventHandler {
    /**
     * countPresses loops forever, so this runs until the pointer input coroutine is cancelled.
     */
    override suspend fun PointerInputScope.invoke() { awaitPointerEventScope { countPresses(keyPresses) } }
}
