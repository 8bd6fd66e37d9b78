package bh.prayerclocks

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The settings panel: a compact layout (sections list or one section's page)
// on narrow panels, and a rail plus content pane on wide ones.
@Composable
private fun BoxScope.SettingsPanel(
    lang: Lang,
    onDone: () -> Unit,
    content: @Composable (Section) -> Unit,
) {
    // Survives configuration changes, so rotating or resizing keeps the current section.
    var selected by rememberSaveable { mutableStateOf(Section.LANGUAGE) }
    // Whether the panel currently uses the compact (phone) layout.
    var isCompact by rememberSaveable { mutableStateOf(true) }
    // On the compact panel, whether a section's page replaces the sections list.
    var detailOpen by rememberSaveable { mutableStateOf(false) }
    // One focus requester per section, plus one for the page's back arrow.
    val sectionRequesters = Section.entries.associateWith { remember(it) { FocusRequester() } }
    // Remembered once, so the back arrow keeps the same requester across recompositions.
    val backRequester = remember { FocusRequester() }

    // Every fresh open always starts on the list.
    LaunchedEffect(Unit) { detailOpen = false }

    Panel(onDone = onDone) {
        BoxWithConstraints {
            // Panels narrower than 600 dp use the compact list/page layout; anything at or above
            // it gets the rail.
            val compact = maxWidth < 600.dp
            // The saved flag is only written when it differs from the measured width, and the
            // write is deferred to SideEffect so the state doesn't change during this composition.
            if (compact != isCompact) {
                SideEffect { isCompact = compact }
            }
            if (compact) {
                if (!detailOpen) {
                    // Sections list is the whole panel body, scrollable so the
                    // full list never gets clipped on a short phone.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            Texts.settingsTitle(lang),
                            modifier = Modifier.padding(start = 8.dp, bottom = 10.dp),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Section.entries.forEach { section ->
                            // A tap selects the section and opens its page.
                            SectionListItem(section.icon, section.title(lang), lang == Lang.AR, sectionRequesters.getValue(section)) {
                                // The selection is set before the page opens, so the page shows
                                // the tapped section.
                                selected = section
                                detailOpen = true
                            }
                        }
                        // On the compact list, Done always sits below every section item.
                        TextButton(onClick = onDone, modifier = Modifier.padding(top = 8.dp)) { Text(Texts.done(lang), fontSize = 18.sp) }
                    }
                } else {
                    // A section's own page: back arrow + section name as its
                    // header, then that section's controls as the scrollable body.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(start = 8.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Going back keeps the current selection; only the page is closed.
                            BackArrow(lang, backRequester) { detailOpen = false }
                            Text(selected.title(lang), color = PANEL_ACCENT, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        }
                        // Keyed by section so each section gets its own scroll state.
                        key(selected) {
                            // The weight gives the body the height left under the back-arrow
                            // header, so the header stays put while the controls scroll.
                            Column(
                                Modifier
                                    .weight(1f)
                                    .padding(start = 8.dp, top = 6.dp)
                                    .verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                content(selected)
                            }
                        }
                    }
                }
                // The compact branch ends here, so nothing below runs on narrow panels.
                return@BoxWithConstraints
            }

            // A page left open from the compact layout is closed once the
            // panel is wide.
            if (detailOpen) LaunchedEffect(Unit) { detailOpen = false }

            // The rail takes 34% of the width, capped at 240 dp: 600 dp gives 204 dp, while 800 dp
            // would give 272 dp and is capped to 240 dp.
            val railWidth = minOf(240.dp, maxWidth * 0.34f)

            // Low-height TV and desktop presentations compact settings chrome
            // instead of spending rows on permanently visible navigation detail.
            val shortHeight = maxHeight < 560.dp

            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Column(
                    Modifier.width(railWidth).fillMaxHeight()
                        .background(PANEL_SELECTED.copy(alpha = 0.55f))
                        // Focus entering the rail from outside goes to the
                        // current section's item.
                        .focusProperties { onEnter = { sectionRequesters.getValue(selected).requestFocus() } }
                        .focusGroup()
                        // Keeps the lowest rows reachable at short TV/desktop
                        // heights instead of clipping them below the panel.
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 10.dp, vertical = if (shortHeight) 8.dp else 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title is hidden at short heights to leave more rows for the section
                    // items.
                    if (!shortHeight) Text(
                        Texts.settingsTitle(lang),
                        modifier = Modifier.padding(start = 8.dp, bottom = 6.dp),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Each item keeps the same requester across recompositions, so the rail's
                    // onEnter can target it.
                    Section.entries.forEach { section ->
                        // Browsing only changes the selected section; it does
                        // not move focus into the controls.
                        RailItem(section.icon, section.title(lang), section == selected, sectionRequesters.getValue(section), shortHeight) { selected = section }
                    }
                    if (!shortHeight) TextButton(onClick = onDone, modifier = Modifier.padding(top = 8.dp)) { Text(Texts.done(lang), fontSize = 18.sp) }
                }
                Column(
                    Modifier.weight(1f).fillMaxHeight()
                        .padding(start = 24.dp, top = if (!shortHeight) 20.dp else 8.dp, end = if (shortHeight) 12.dp else 24.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight pushes the short-height Done button to the row's end.
                        Text(
                            selected.title(lang),
                            modifier = Modifier.weight(1f),
                            color = PANEL_ACCENT,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // At short heights the rail drops its Done button, so it moves here next
                        // to the section title and stays reachable in both cases.
                        if (shortHeight) TextButton(onClick = onDone) { Text(Texts.done(lang), fontSize = 18.sp) }
                    }
                    // Keyed by section so each section gets its own scroll state.
                    key(selected) {
                        // The weight keeps the title row fixed while only the section body
                        // scrolls.
                        Column(
                            Modifier
                                .weight(1f)
                                .padding(top = 10.dp)
                                // Long sections scroll instead of being clipped.
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            content(selected)
                        }
                    }
                }
            }
        }
    }
}
