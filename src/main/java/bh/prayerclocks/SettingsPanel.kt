package bh.prayerclocks

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Arabic text is used only for Lang.AR; every other language gets the English text.
 */
private fun tr(lang: Lang, ar: String, en: String) =
    if (lang == Lang.AR) ar else en

/**
 * Settings values all come in as parameters and every change goes out through a callback. Only the
 * chosen section, the open flag and focus are kept here.
 */
@Composable
fun SettingsPanel(
    lang: Lang,
    title: String,
    onTitle: (String) -> Unit,
    rotation: Int,
    onRotation: (Int) -> Unit,
    hijriAdjust: Int,
    arabicFont: ArabicFont,
    clockFace: ClockFace,
    onClockFace: (ClockFace) -> Unit,
    onLang: (Lang) -> Unit,
    onHijriAdjust: (Int) -> Unit,
    onArabicFont: (ArabicFont) -> Unit,
    iqama: List<IqamaSetting>,
    onIqama: (Int, IqamaSetting) -> Unit,
    showAdhanIqama: Boolean,
    onShowAdhanIqama: (Boolean) -> Unit,
    showPraying: Boolean,
    onShowPraying: (Boolean) -> Unit,
    prayerMinutes: List<Int>,
    onPrayerMinutes: (Int, Int) -> Unit,
    classic: Boolean,
    onClassic: (Boolean) -> Unit,
    indicDigits: Boolean,
    onIndicDigits: (Boolean) -> Unit,
    showTicker: Boolean,
    onShowTicker: (Boolean) -> Unit,
    notices: String,
    onNotices: (String) -> Unit,
    showVerses: Boolean,
    onShowVerses: (Boolean) -> Unit,
    verses: String,
    onVerses: (String) -> Unit,
    mosque: Mosque?,
    onPickMosque: () -> Unit,
    pickerOpen: Boolean,
    showPicture: Boolean,
    onShowPicture: (Boolean) -> Unit,
    ghurubi: Boolean,
    onGhurubi: (Boolean) -> Unit,
    autoStart: Boolean,
    onAutoStart: (Boolean) -> Unit,
    extras: ExtraSettings,
    onExtras: (ExtraSettings) -> Unit,
    dhuhr: Int,
    weather: WeatherSettings,
    onWeather: (WeatherSettings) -> Unit,
    timeSync: TimeSyncSettings,
    onTimeSync: (TimeSyncSettings) -> Unit,
    sound: Boolean,
    onSound: (Boolean) -> Unit,
    onTestSound: (Alert) -> Unit,
    wallpaper: WallpaperSettings,
    onWallpaper: (WallpaperSettings) -> Unit,
    theme: Int,
    onTheme: (Int) -> Unit,
    onWallpaperFiles: () -> Unit,
    prefs: SharedPreferences,
    deviceInfo: Boolean,
    onDeviceInfo: (Boolean) -> Unit,
    slides: SlidesSettings,
    onSlides: (SlidesSettings) -> Unit,
    onPreviewSlides: () -> Unit,
    onDismiss: () -> Unit,
) {
    val isRtl = lang == Lang.AR
    // Arabic lays the whole panel out right to left.
    val dir = if (isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    var section by remember { mutableStateOf(Section.MOSQUE) }
    // Only the narrow form reads this. It tells the section list apart from one opened section.
    var open by remember { mutableStateOf(false) }
    // One requester per section, built once. getValue cannot miss, because every entry has a key.
    val railFocus = remember { Section.entries.associateWith { FocusRequester() } }
    val mosqueFocus = remember { FocusRequester() }
    val backFocus = remember { FocusRequester() }
    // Remembers that the picker was used, so the next closing returns focus to the mosque field.
    var pickerWasOpen by remember { mutableStateOf(false) }
    // While the picker is open, Back is left to it. Otherwise Back first closes an opened section
    // and only then dismisses the panel.
    BackHandler(enabled = !pickerOpen) {
        if (open) open = false else onDismiss()
    }

    // While the mosque picker is open its list holds focus, so nothing is moved then; once it
    // closes, focus goes back to the mosque field if the picker had been used, otherwise to the
    // current section's entry in the side list.
    LaunchedEffect(pickerOpen) {
        if (pickerOpen) {
            pickerWasOpen = true
            return@LaunchedEffect
        }
        // The short wait lets the picker leave the screen and the target be laid out before focus
        // moves. runCatching absorbs the exception requestFocus throws when its requester is not
        // attached, for example when the mosque field is not in the shown section.
        delay(150)
        runCatching { if (pickerWasOpen) mosqueFocus.requestFocus() else railFocus.getValue(section).requestFocus() }
    }
    var listShown by remember { mutableStateOf(false) }
    // Keyed on both values, so focus moves whenever the narrow form switches between the list and
    // an opened section, and whenever the layout switches between wide and narrow. It goes to Back
    // only in an opened narrow section, otherwise to the current section's row.
    LaunchedEffect(open, listShown) {
        delay(80)
        runCatching {
            if (listShown && open) backFocus.requestFocus() else railFocus.getValue(section).requestFocus()
        }
    }

    // One lambda, so the wide and narrow forms show the same rows for a section.
    val sectionContent: @Composable (Section) -> Unit = { shown ->
        SettingsRows(shown, lang, mosque, mosqueFocus, onPickMosque, title, onTitle, classic, onClassic, showPicture, onShowPicture, wallpaper, onWallpaper, theme, onTheme, onWallpaperFiles, indicDigits, onIndicDigits, rotation, onRotation, onLang, arabicFont, onArabicFont, clockFace, onClockFace, iqama, onIqama, ghurubi, onGhurubi, showAdhanIqama, onShowAdhanIqama, showPraying, onShowPraying, extras, dhuhr, onExtras, showTicker, onShowTicker, notices, onNotices, showVerses, onShowVerses, verses, onVerses, slides, onSlides, onPreviewSlides, weather, onWeather, timeSync, onTimeSync, deviceInfo, onDeviceInfo, sound, onSound, onTestSound, autoStart, onAutoStart, prefs, onHijriAdjust, hijriAdjust, onPrayerMinutes, prayerMinutes)
    }

    CompositionLocalProvider(LocalLayoutDirection provides dir) {
        // A tap anywhere outside the panel closes it.
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onDismiss() } },
            contentAlignment = Alignment.Center,
        ) {
            // Wallpaper under a dark scrim.
            WallpaperLayer(WallpaperNow.content, true)
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f)))
            // Width is 94% of the screen but at most 1100dp: an 800dp screen gives 752dp, a 1400dp
            // screen gives 1100dp.
            PanelSurface(
                Modifier
                    .widthIn(max = 1100.dp)
                    .fillMaxWidth(0.94f)
                    .fillMaxHeight(0.92f)
                    // Taps on the panel itself must not reach the dismiss handler behind it.
                    .pointerInput(Unit) { detectTapGestures { } },
                shape = RoundedCornerShape(24.dp),
                color = PANEL.copy(alpha = 0.94f),
            ) {
                BoxWithConstraints {
                    // With the panel at 94% width, the two-pane form needs a screen of about 681dp
                    // or more.
                    val wide = maxWidth >= 640.dp
                    // The single-pane form shows either the section list or one opened section.
                    SideEffect { listShown = !wide }
                    if (wide) {
                        // Two panes that each fill the height: a narrow section list on one
                        // edge, the selected section's controls on the other.
                        Row(Modifier.fillMaxSize()) {
                            LazyColumn(
                                modifier = Modifier.width(260.dp).fillMaxHeight().background(HEADER),
                                contentPadding = PaddingValues(vertical = 12.dp),
                            ) {
                                // Keyed by name, so each row keeps its identity and focus
                                // requester across recompositions.
                                items(Section.entries, key = { it.name }) { item ->
                                    SectionRow(
                                        labelRes = sectionLabel(item),
                                        active = item == section,
                                        focusRequester = railFocus.getValue(item),
                                        onClick = { section = item },
                                    )
                                }
                                // The close row has no focus requester, so the focus effects never
                                // land on it.
                                item {
                                    Spacer(Modifier.height(10.dp))
                                    SectionRow(R.string.settings_close, false, onClick = onDismiss)
                                }
                            }
                            Column(Modifier.weight(1f).fillMaxHeight()) {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(HEADER)
                                        .padding(horizontal = 24.dp, vertical = 14.dp),
                                ) {
                                    Text(
                                        text = stringResource(sectionLabel(section)),
                                        color = Color.White,
                                        fontWeight = FontWeight.Black,
                                        fontSize = 20.sp,
                                    )
                                }
                                val sectionScroll = rememberScrollState()
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .scrollMagnet(sectionScroll)
                                        .verticalScroll(sectionScroll)
                                        .padding(24.dp),
                                    verticalArrangement = Arrangement.spacedBy(18.dp),
                                ) {
                                    sectionContent(section)
                                }
                            }
                        }
                    } else if (open) {
                        // Each branch remembers its own scroll state, and that state starts fresh
                        // each time the branch is shown again.
                        val scroll = rememberScrollState()
                        Column(
                            Modifier
                                .fillMaxSize()
                                .scrollMagnet(scroll)
                                .verticalScroll(scroll)
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Carries backFocus, so opening a section puts focus on Back.
                            Box(Modifier.focusRequester(backFocus)) {
                                SettingsAction(tr(lang, "رجوع", "Back")) { open = false }
                            }
                            Text(
                                text = stringResource(sectionLabel(section)),
                                color = HEADER,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                            sectionContent(section)
                        }
                    } else {
                        val scroll = rememberScrollState()
                        Column(
                            Modifier
                                .fillMaxSize()
                                .scrollMagnet(scroll)
                                .verticalScroll(scroll)
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Section.entries.forEach { item ->
                                SectionRow(
                                    labelRes = sectionLabel(item),
                                    active = item == section,
                                    focusRequester = railFocus.getValue(item),
                                    onClick = { section = item; open = true },
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            SettingsAction(stringResource(R.string.settings_close)) { onDismiss() }
                        }
                    }
                }
            }
        }
    }
}
