/*
 * Holds at most one EditRequest in Compose state, so assigning it recomposes readers.
 */
package bh.prayerclocks

import androidx.compose.runtime.mutableStateOf

class TextEditorState {
    private val requestState = mutableStateOf<EditRequest?>(null)
    var request: EditRequest?
        get() = requestState.value
        set(value) { requestState.value = value }
}
