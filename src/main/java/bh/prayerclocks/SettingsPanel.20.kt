package bh.prayerclocks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun Tile(width: Dp, height: Dp, selected: Boolean, onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    // Remembered so focus state survives recomposition. The same source goes to clickable, so the
    // collected focus is the clickable's own.
    val src = remember { MutableInteractionSource() }
    // Tracks whether this tile itself holds focus.
    val focused by src.collectIsFocusedAsState()
    // One shape shared by clip, background and border keeps the corners matching.
    val s = RoundedCornerShape(10.dp)
    // Focus styling outranks selection. The check badge is drawn after content, so it sits on top.
    Box(
        Modifier.size(width, height)
            .clip(s).background(Color.Black, s)
            // Focus ring = thick accent ring; selected = text-colored ring.
            .border(
                if (ringOn(focused)) 4.dp else if (selected) 3.dp else 1.dp,
                if (ringOn(focused)) PANEL_ACCENT else if (selected) PANEL_TEXT else PANEL_DIM.copy(alpha = 0.4f),
                s,
            )
            .clickable(src, null, onClick = onClick),
        content = { content()
            if (selected) Text("✓", modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                .background(PANEL_ACCENT, RoundedCornerShape(50))
                .padding(horizontal = 7.dp),
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
    )
}

/**
 * Activity is tested before ContextWrapper because an Activity is itself a wrapper. Returns null
 * when no Activity appears in the chain.
 */
private fun android.content.Context.activity(): android.app.Activity? = when (this) {
    is android.app.Activity -> this
    is android.content.ContextWrapper -> baseContext.activity()
    else -> null
}
