package bh.prayerclocks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- Themed focus item for the left rail; gaining focus selects it ---

@Composable
private fun RailItem(
    icon: String, label: String, selected: Boolean,
    focus: FocusRequester, compact: Boolean,
    onSelect: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused = interaction.collectIsFocusedAsState().value
    // One shape is shared by clip, background and border so the tint and the ring have the same
    // 12dp corners.
    val shape = RoundedCornerShape(12.dp)
    // Focus selects the item, so moving through the rail with arrow keys changes the section
    // without a press. A click also selects. Both focusable and clickable share one interaction
    // source, and indication is null, so the only focus cue is the ring drawn by the border below.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = if (compact) 1.dp else 2.dp)
            .focusRequester(focus)
            .onFocusChanged { if (it.isFocused) onSelect() }
            .focusable(interactionSource = interaction)
            .clip(shape)
            // a selected (current) section keeps a soft panel-accent tint
            .background(if (selected) PANEL_ACCENT.copy(alpha = 0.20f) else Color.Transparent, shape)
            .border(3.dp, if (ringOn(focused)) PANEL_ACCENT else Color.Transparent, shape)
            .clickable(interactionSource = interaction, indication = null) { onSelect() }
            .padding(horizontal = 10.dp, vertical = if (compact) 3.dp else 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, fontSize = 16.sp, lineHeight = 20.sp)
        Text(
            label,
            color = if (selected) PANEL_TEXT else PANEL_DIM,
            fontSize = 16.sp, lineHeight = if (compact) 20.sp else 22.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.padding(start = 10.dp), // a clear gap between the focus box and the text
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
    }
}

// Mosque row; its content is laid out inside BoxWithConstraints so it can adapt to the available width.
@Composable
private fun MosqueRow(lang: Lang, mosque: Mosque, focus: FocusRequester, onPick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // The State itself is passed on, not its value, so it is read inside mosqueRowContent.
    val focused = interaction.collectIsFocusedAsState()
    // Passing this hands the BoxWithConstraints scope to the content, so it can size itself to the
    // row's width limits.
    BoxWithConstraints(Modifier.fillMaxWidth()) { mosqueRowContent(focus, interaction, onPick, focused, mosque, lang, this) }
}
