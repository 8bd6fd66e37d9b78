package bh.prayerclocks

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Mosque row of the settings panel: thumbnail, name, area and the "pick mosque" label,
// with a focus ring drawn around the row.
@Composable
private fun MosqueRow(
    lang: Lang,
    mosque: Mosque?,
    requester: FocusRequester,
    onClick: () -> Unit,
) {
    // The same source is passed to clickable, so focused follows this row's own focus; with
    // indication set to null, the border is the only focus cue.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    BoxWithConstraints {
        // On narrow screens the pick label moves under the mosque name.
        val narrow = maxWidth < 420.dp
        // Modifier order matters: clip comes before border so the ring follows the rounded
        // corners, and padding comes last so the 6dp gap sits inside the ring.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .focusRequester(requester)
                .border(3.dp, if (ringOn(focused)) PANEL_ACCENT else Color.Transparent, RoundedCornerShape(12.dp))
                .clickable(interactionSource = source, indication = null, onClick = onClick)
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (mosque != null) MosqueThumb(mosque, 56.dp)
            // weight(1f) takes the leftover width, which pushes the wide-layout pick label to the
            // right edge.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // With no mosque, the row shows only a dash and the pick label.
                Text(mosque?.title(lang) ?: "—", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                if (mosque != null) Text(mosque.area(lang), color = PANEL_DIM, fontSize = 15.sp)
                // Exactly one of this label and the trailing one at line end is shown.
                if (narrow) Text(
                    text = Texts.pickMosque(lang),
                    modifier = Modifier.padding(top = 4.dp),
                    color = PANEL_ACCENT, fontSize = 17.sp,
                )
            }
            if (!narrow) Text(
                text = Texts.pickMosque(lang), color = PANEL_ACCENT, fontSize = 17.sp,
            )
        }
    }
}
