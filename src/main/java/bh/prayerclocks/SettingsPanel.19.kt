package bh.prayerclocks

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decode a theme thumbnail off the main thread; nothing is shown until it is loaded.
@Composable
private fun ThemeThumb(res: Int) {
    val context = LocalContext.current
    // Keyed on res, so a new resource restarts the decode and the value goes back to null until it
    // finishes.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, res) {
        value = withContext(Dispatchers.IO) { loadThemeThumb(context, res) }
    }
    bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

// Lays out N tiles in a grid that reflows with the panel width. Each cell has a fixed
// width and the grid uses as many columns as fit, but never fewer than two.
@Composable
private fun TileGrid(
    count: Int,
    cell: Dp,
    content: @Composable (index: Int) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = 10.dp
        // Adding one gap to the width counts n cells with n−1 gaps between them: at 400dp wide
        // with 90dp cells, 410 / 100 = 4.1, so 4 columns using 390dp. The two-column floor can
        // exceed a narrow panel.
        val cols = maxOf(2, ((maxWidth + gap) / (cell + gap)).toInt())
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            (0 until count).chunked(cols).forEach { rowIndices ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    // The last row may hold fewer tiles; a count of zero draws no rows.
                    rowIndices.forEach { i -> content(i) }
                }
            }
        }
    }
}
