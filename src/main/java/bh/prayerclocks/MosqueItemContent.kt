/*
 * Builds one list row from an index. The mosque at that position is drawn with its distance from
 * the current fix and a selected flag, and only the first row gets the shared focus requester.
 */
package bh.prayerclocks

import android.location.Location
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/** Captures what each row needs - items, lang, currentId, firstResult FocusRequester, onPick lambda, here state - for LazyListScope DSL. */
private class MosqueItemContent(
    private val items: List<Mosque>,
    private val lang: Lang,
    private val currentId: String?,
    private val firstResult: FocusRequester,
    private val onPick: (Mosque) -> Unit,
    private val here: MutableState<Location?>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        val m = items[index]
        val h = here.value
        // Distance stays null until a location fix is stored in here, so rows draw without it.
        val d: Float? = if (h != null) NearbyMosques.distance(h, m) else null
        MosqueRow(lang, m, selected = m.id == currentId,
            modifier = if (index == 0) Modifier.focusRequester(firstResult) else Modifier,
            distanceM = d, onClick = { onPick(m) })
    }
}
