package bh.prayerclocks

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The focus ring is only drawn while the user navigates with keys / D-pad.
@Composable
private fun ringOn(focused: Boolean): Boolean =
    focused && LocalInputModeManager.current.inputMode == InputMode.Keyboard

// Treats OK / Enter as a press: the key is consumed on both edges and the
// action fires on key-up.
private fun Modifier.pressOk(onPress: () -> Unit): Modifier = onKeyEvent { event ->
    val ok = event.key == Key.DirectionCenter ||
        event.key == Key.Enter ||
        event.key == Key.NumPadEnter
    // Firing on key-up alone means a held key's repeated key-downs never trigger the action.
    if (ok && event.type == KeyEventType.KeyUp) onPress()
    // Returning true for OK keys consumes both key-down and key-up, so the press is handled here
    // only once; other keys, like the D-pad arrows, pass through and can still move focus.
    ok
}

@Composable
private fun BackArrow(
    lang: Lang,
    focus: FocusRequester,
    onBack: () -> Unit,
) {
    // Shared by focusable and clickable, so the focused state read below matches what the user is
    // on. With indication disabled, the border is the only focus cue.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // An Int here is a percentage, so 50 gives fully rounded ends.
    val shape = RoundedCornerShape(50)
    // In Arabic the arrow points right, the back direction in a right-to-left layout.
    Text(
        text = if (lang == Lang.AR) "\u2192" else "\u2190",
        modifier = Modifier
            .padding(end = 6.dp)
            .focusRequester(focus)
            .pressOk(onBack)
            .focusable(interactionSource = interaction)
            .clip(shape)
            .border(3.dp, if (ringOn(focused)) PANEL_ACCENT else Color.Transparent, shape)
            .clickable(interactionSource = interaction, indication = null, onClick = onBack)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        color = PANEL_ACCENT,
        fontSize = 24.sp,
    )
}

/**
 * A full-width row that opens a section by tap or OK key.
 */
@Composable
private fun SectionListItem(
    icon: String,
    label: String,
    arabic: Boolean,
    focus: FocusRequester,
    onOpen: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .focusRequester(focus)
            .pressOk(onOpen)
            .focusable(interactionSource = interaction)
            .clip(shape)
            .border(3.dp, if (ringOn(focused)) PANEL_ACCENT else Color.Transparent, shape)
            .clickable(interactionSource = interaction, indication = null, onClick = onOpen)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 20.sp, lineHeight = 24.sp)
        // The weight pushes the chevron to the row's end edge.
        Text(
            text = label,
            fontSize = 19.sp,
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp),
        )
        // Directional chevron: "show detail this way".
        Text(if (arabic) "\u2039" else "\u203a", fontSize = 24.sp, color = PANEL_DIM)
    }
}
