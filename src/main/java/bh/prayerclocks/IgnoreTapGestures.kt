package bh.prayerclocks

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Swallows taps so they don't reach the layers below.
internal val ignoreTapGestures: PointerInputEventHandler = PointerInputEventHandler { detectTapGestures { } }
