/*
 * Shows a full-screen dialog that filters the mosque list by a typed query, can sort it by
 * distance from a location fix, and reports the tapped mosque through onPick. MosquePicker holds
 * the query, location, locating and denied states and passes the last three to locateMosques
 * whenever locate runs. Search results are recomputed from the query and the fix, and each one is
 * drawn by MosqueRow, whose picture MosqueThumb loads on the IO dispatcher. Submitting the search
 * field bumps a counter, and that counter moves focus to the first result or back to the field.
 */
package bh.prayerclocks

import android.content.pm.PackageManager
import android.location.Location
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searchable mosque list (each row has a picture), with nearby-first ordering
 * and a one-tap "mosques near me" GPS option.
 */
@Composable
fun MosquePicker(
    lang: Lang,
    currentId: String?,
    onPick: (Mosque) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Loaded once for this composition through remember, so typing and recomposition never reload
    // the list.
    val all = remember { Mosques.all(context) }
    val query = remember { mutableStateOf("") }
    // Location lookups run in a scope tied to this composition.
    val scope = rememberCoroutineScope()
    // Checked once; when false, the location button is not shown and the automatic locate on entry
    // is skipped.
    val gpsAvailable = remember { NearbyMosques.available(context) }
    /** The user's fix; null until they tap the GPS button (or grant already exists). */
    val location = remember { mutableStateOf<Location?>(null) }
    // Here locating and denied only choose the button label and block repeat taps; locate raises
    // locating and clears denied, and the permission callback sets denied.
    val locating = remember { mutableStateOf(false) }
    val denied = remember { mutableStateOf(false) }

    // Flags are set before the coroutine starts, so the very next frame already shows the finding
    // label and ignores further taps.
    val locate: () -> Unit = {
        locating.value = true
        denied.value = false
        scope.launch { locateMosques(context, locating, denied, location) }
    }
    // Any single granted permission is enough to locate, for example coarse without fine; if every
    // one is refused, denied is set so the label offers a retry.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.any { it }) locate() else denied.value = true
    }

    // If permission is already granted, sort by location right away.
    LaunchedEffect(Unit) {
        if (gpsAvailable && NearbyMosques.granted(context)) locate()
    }

    // Keyed on both query and fix, so a new fix re-sorts the current matches without retyping.
    // Mosques with a null distance map to Float.MAX_VALUE and sink to the end; sortedBy is stable,
    // so they keep their search order among themselves.
    val results = remember(query.value, location.value) {
        val matches = Mosques.search(all, query.value)
        val at = location.value
        if (at != null) matches.sortedBy { NearbyMosques.distance(at, it) ?: Float.MAX_VALUE }
        else matches
    }

    // Back closes the dialog the same way as Cancel or a tap on the dimmed area.
    BackHandler(onBack = onDismiss)
    // Focus targets for the search field and the first result.
    val searchFocus = remember { FocusRequester() }
    val firstResult = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // A new fix reorders the list: show its top, the nearest mosque.
    LaunchedEffect(location.value) { listState.scrollToItem(0) }
    // Without a touchscreen, focus the search field on entry.
    LaunchedEffect(Unit) {
        // The delay and runCatching together keep a requestFocus that runs before the field is
        // attached from throwing and ending the effect.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            delay(200)
            runCatching { searchFocus.requestFocus() }
        }
    }
    // After pressing the keyboard's Search/Done: if there are results, scroll to the top
    // and focus the first one; otherwise bring the keyboard back for another try.
    // Only after a handled search — never on first entry.
    val searchCount = remember { mutableIntStateOf(0) }
    // Each submit changes the key and restarts this effect; the counter starts at 0, so on first
    // entry the effect returns at once.
    LaunchedEffect(searchCount.intValue) {
        if (searchCount.intValue == 0) return@LaunchedEffect
        delay(150)
        if (results.isEmpty()) {
            runCatching { searchFocus.requestFocus() }
        } else {
            // Scrolling to item 0 first ensures the row carrying firstResult is composed, and the
            // short delay lets it attach before focus is requested.
            listState.scrollToItem(0)
            delay(100)
            runCatching { firstResult.requestFocus() }
        }
    }

    // Arabic mirrors the whole dialog to right-to-left; every other Lang value uses left-to-right.
    CompositionLocalProvider(
        LocalLayoutDirection provides
            if (lang == Lang.AR) LayoutDirection.Rtl else LayoutDirection.Ltr
    ) {
        // The dimmed backdrop closes the dialog on any tap that the panel below does not consume.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.Center,
        ) {
            PanelSurface(
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth(0.94f)
                    .fillMaxHeight(0.94f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}, // swallow clicks so they don't dismiss
                    ),
                shape = RoundedCornerShape(24.dp),
                color = PANEL,
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text(Texts.pickMosque(lang), fontSize = 24.sp)
                    // Submitting only bumps searchCount; filtering already happens live through
                    // onValueChange and the results key.
                    EditableText(
                        label = Texts.searchMosque(lang),
                        value = query.value,
                        isFocused = true,
                        onValueChange = { query.value = it },
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .focusRequester(searchFocus),
                        fieldText = "🔍 " + Texts.searchMosque(lang),
                        onSubmit = { searchCount.intValue++ },
                    )

                    if (gpsAvailable) {
                        // Order sets priority: a running lookup wins over an existing fix, so a
                        // refresh shows the finding text until it ends. A fix wins over denied,
                        // and the plain offer shows only when none of them apply.
                        val label = when {
                            locating.value -> tr(lang,
                                "📍 جارٍ تحديد موقعك…", "📍 Finding your location…")
                            location.value != null -> tr(lang,
                                "📍 مرتبة حسب القرب من موقعك · تحديث",
                                "📍 Sorted by distance from you · Refresh")
                            denied.value -> tr(lang,
                                "📍 تعذّر تحديد موقعك. تأكد من تشغيل خدمات الموقع، ثم اضغط للمحاولة مرة أخرى",
                                "📍 Couldn't find your location. Check location is on, then tap to try again")
                            else -> tr(lang, "📍 الجوامع القريبة مني", "📍 Mosques near me")
                        }
                        // Taps are ignored while a lookup runs, so only one locateMosques call is
                        // active at a time.
                        TextButton(onClick = {
                            if (locating.value) return@TextButton
                            if (NearbyMosques.granted(context)) locate()
                            else permissionLauncher.launch(NearbyMosques.permissions)
                        }) {
                            Text(label, color = PANEL_ACCENT, fontSize = 17.sp)
                        }
                    }

                    // The count reflects results after filtering, not the full list.
                    Text(
                        Texts.mosqueCount(lang, results.size),
                        color = PANEL_DIM,
                        modifier = Modifier.padding(vertical = 6.dp),
                    )

                    // weight(1f) gives the list only the leftover height, so the Cancel button
                    // below stays on screen.
                    LazyColumn(modifier = Modifier.weight(1f), state = listState) {
                        // Keying by id lets rows keep their own state, such as a loaded thumbnail,
                        // when a new fix reorders them.
                        itemsIndexed(results, key = { _, m -> m.id }) { index, mosque ->
                            // The current mosque is highlighted; if it isn't among the
                            // results, the first row is.
                            val isCurrent = mosque.id ==
                                results.getOrNull(
                                    results.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
                                )?.id
                            MosqueRow(
                                lang = lang,
                                m = mosque,
                                selected = isCurrent,
                                distanceM = location.value?.let { NearbyMosques.distance(it, mosque) },
                                modifier = if (index == 0) Modifier.focusRequester(firstResult)
                                            else Modifier,
                                onClick = { onPick(mosque) },
                            )
                        }
                    }

                    TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                        Text(Texts.cancel(lang), fontSize = 18.sp)
                    }
                }
            }
        }
    }
}

/**
 * Draws one picker row: thumbnail, bold title, an optional distance line, area and kind with a
 * closed marker, and the iqama summary. The background marks the selected mosque, and a border
 * marks keyboard focus.
 */
@Composable
internal fun MosqueRow(
    lang: Lang,
    m: Mosque,
    selected: Boolean,
    modifier: Modifier,
    distanceM: Float? = null,
    onClick: () -> Unit,
) {
    // Remembered per row, so the focus state and the click share one interaction source across
    // recompositions.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) PANEL_SELECTED else Color.Transparent)
            .border(3.dp, if (focused) PANEL_ACCENT else Color.Transparent, shape)
            // MutableInteractionSource (not the 2-arg clickable) so the focus observed above
            // and the click use the same source.
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MosqueThumb(m, 64.dp)
        Spacer(Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(m.title(lang), fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // A distance is passed only when a fix exists, so rows grow this extra line once the
            // list is location-sorted.
            if (distanceM != null) {
                Text(
                    "📍 " + NearbyMosques.distanceText(lang, distanceM),
                    color = PANEL_TEXT, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                m.area(lang) + " · " + Texts.mosqueKind(lang, m.jami) +
                    (if (m.closed) " · " + Texts.closed(lang) else ""),
                color = PANEL_DIM, fontSize = 15.sp,
            )
            // When usableIqama is null, the row falls back to the no-iqama text instead of leaving
            // the line empty.
            val iq = m.usableIqama?.let { Texts.iqamaSummary(lang, it, m.iqamaFixed) }
                ?: Texts.noIqama(lang)
            Text(iq, color = PANEL_ACCENT, fontSize = 15.sp)
        }
    }
}

/**
 * Picture for a mosque picker row, loaded on demand via [mosqueThumbImage]
 * off the main thread.
 */
@Composable
internal fun MosqueThumb(m: Mosque, size: Dp) {
    val context = LocalContext.current
    // Keyed on m.id: if a recycled row shows another mosque, the old load is cancelled and a new
    // one starts. Until it finishes, the value is null and only the tinted frame shows.
    val bmp = produceState<ImageBitmap?>(null, m.id) {
        value = withContext(Dispatchers.IO) { mosqueThumbImage(context, m) }
    }.value
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .size(size)
            .clip(shape)
            .background(Color(0xFFEDE3D0))
            .border(1.dp, Color(0x33000000), shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null bitmap, whether still loading or never found, leaves the box empty with just its
        // background and border.
        if (bmp != null) {
            // Crop so the picture fills the rounded frame.
            Image(
                bmp, contentDescription = null, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
