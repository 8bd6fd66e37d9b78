/*
 * Builds a pointer-input handler that calls onDismiss on every tap it detects.
 */
package bh.prayerclocks

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun dismissOnTap(onDismiss: () -> Unit): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onTap = { onDismiss() })
}
