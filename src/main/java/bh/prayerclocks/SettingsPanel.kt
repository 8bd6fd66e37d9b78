/*
 * Full-screen settings overlay for the prayer clock: composables that lay out settings in sections
 * and hand every change back through callbacks. The public SettingsPanel keeps only navigation
 * state (the chosen Section, whether a page is open on a narrow panel, and whether the panel is
 * narrow) and passes its long flat argument list through SettingsRows into SettingsUi and
 * SettingsActions, which SettingsPanelContent splits by Section. A few sections keep their own
 * state and write it straight to the "settings" SharedPreferences or to file stores instead of
 * going through callbacks: adhan sounds, the standby schedule, slide and video imports, and
 * backup. Focus is moved with FocusRequesters after short delays, so D-pad users land on the
 * section list, the back button or the mosque row.
 */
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
import androidx.compose.material3.TextButton
import java.util.Locale
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.focusProperties
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.RadioButton
import androidx.compose.ui.res.painterResource
import androidx.compose.material3.LocalTextStyle
import androidx.compose.ui.text.style.TextDirection
import android.content.Context
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.Checkbox
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.rememberCoroutineScope
import java.time.ZonedDateTime
import kotlinx.coroutines.launch
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.draw.drawBehind
import kotlinx.coroutines.Job
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.core.content.ContextCompat
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.KeyboardType as TextKeyboardType

/**
 * Only Lang.AR gets the Arabic text; any other language gets the English one, so tr(Lang.EN,
 * "رجوع", "Back") returns "Back".
 */
internal fun tr(lang: Lang, ar: String, en: String) =
    if (lang == Lang.AR) ar else en

/**
 * Each setting arrives as a value plus its change callback, and the panel shows whatever values it
 * is given, so a callback must recompose this panel with the new value before the change appears.
 * A tap outside the panel surface calls onDismiss. Back first closes an open section page on a
 * narrow panel and otherwise dismisses. Back handling is off while the mosque picker is open.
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
    // Arabic flips the whole panel to right-to-left through LocalLayoutDirection below, which also
    // mirrors which edge the section list sits on in the wide layout.
    val isRtl = lang == Lang.AR
    val dir = if (isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    // Plain remember, not rememberSaveable, so the chosen section starts again at MOSQUE if the
    // activity is recreated.
    var section by remember { mutableStateOf(Section.MOSQUE) }
    // Only used by the narrow layout: true while one section's page replaces the list of sections.
    var open by remember { mutableStateOf(false) }
    // One FocusRequester per Section entry, built once, so getValue below finds a requester for
    // every section.
    val railFocus = remember { Section.entries.associateWith { FocusRequester() } }
    val mosqueFocus = remember { FocusRequester() }
    val backFocus = remember { FocusRequester() }
    // Set the first time the picker opens and not cleared anywhere in this function, so from then
    // on each close of the picker sends focus to the mosque field rather than the side list.
    var pickerWasOpen by remember { mutableStateOf(false) }
    // With the picker open this handler is disabled, so Back goes to whatever handler lies beneath
    // it.
    BackHandler(enabled = !pickerOpen) {
        if (open) open = false else onDismiss()
    }

    // While the mosque picker is open its list holds focus, so nothing is moved then; once it
    // closes, focus goes back to the mosque field if the picker had been used, otherwise to the
    // current section's entry in the side list.
    LaunchedEffect(pickerOpen) {
        // The effect restarts each time pickerOpen changes; the open case only records that the
        // picker was used and leaves focus alone.
        if (pickerOpen) {
            pickerWasOpen = true
            return@LaunchedEffect
        }
        // Gives the closed picker time to leave the composition and the panel's requesters time to
        // attach; runCatching swallows the exception requestFocus throws when the target requester
        // is not attached to any node yet.
        delay(150)
        // Which target is chosen depends on the flag recorded above, not on where focus was before
        // the picker opened.
        runCatching { if (pickerWasOpen) mosqueFocus.requestFocus() else railFocus.getValue(section).requestFocus() }
    }
    // Written from inside BoxWithConstraints by a SideEffect, because the width is only known
    // during layout; it then feeds the focus effect below.
    var narrow by remember { mutableStateOf(false) }
    // Reruns whenever a page opens or closes or the panel switches between one and two panes.
    // After 80 ms, so the newly composed back button or list row has attached its requester, a
    // narrow panel with an open page focuses Back and every other case focuses the current
    // section's row. In the wide layout the rail is a LazyColumn, so a row that is not composed
    // makes requestFocus throw, and runCatching drops it.
    LaunchedEffect(open, narrow) {
        delay(80)
        runCatching {
            if (narrow && open) backFocus.requestFocus() else railFocus.getValue(section).requestFocus()
        }
    }

    // One content lambda shared by both layouts. SettingsRows takes all of these positionally, so
    // its parameter order has to match this call exactly; a swapped pair of same-typed arguments
    // such as two Booleans would compile and wire the wrong setting.
    val sectionContent: @Composable (Section) -> Unit = { shown ->
        SettingsRows(shown, lang, mosque, mosqueFocus, onPickMosque, title, onTitle, classic, onClassic, showPicture, onShowPicture, wallpaper, onWallpaper, theme, onTheme, onWallpaperFiles, indicDigits, onIndicDigits, rotation, onRotation, onLang, arabicFont, onArabicFont, clockFace, onClockFace, iqama, onIqama, ghurubi, onGhurubi, showAdhanIqama, onShowAdhanIqama, showPraying, onShowPraying, extras, dhuhr, onExtras, showTicker, onShowTicker, notices, onNotices, showVerses, onShowVerses, verses, onVerses, slides, onSlides, onPreviewSlides, weather, onWeather, timeSync, onTimeSync, deviceInfo, onDeviceInfo, sound, onSound, onTestSound, autoStart, onAutoStart, prefs, onHijriAdjust, hijriAdjust, onPrayerMinutes, prayerMinutes)
    }

    // Everything inside, including the section controls, inherits this direction.
    CompositionLocalProvider(LocalLayoutDirection provides dir) {
        // The dismiss tap handler covers the whole screen; the panel below installs its own empty
        // tap handler so taps on it never reach this one.
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onDismiss() } },
            contentAlignment = Alignment.Center,
        ) {
            // Wallpaper under a dark scrim.
            WallpaperLayer(WallpaperNow.content, true)
            // A 25% black layer sits between the wallpaper and the panel.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f)))
            // The panel is at most 1100 dp wide, otherwise 94% of the screen width, and 92% of the
            // height; e.g. on a 1920 dp wide screen the 1100 dp cap wins, and on a 700 dp one it
            // is 658 dp.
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
                    // Two panes from 640 dp upward: a 700 dp screen gives a 658 dp panel, which is
                    // wide, while 660 dp gives 620.4 dp, which is narrow.
                    val wide = maxWidth >= 640.dp
                    // The single-pane form shows either the section list or one opened section.
                    SideEffect { narrow = !wide }
                    // The same `section` value drives both layouts, so switching width keeps the
                    // chosen section; only `open` is specific to the narrow one.
                    if (wide) {
                        // Two panes that each fill the height: a narrow section list on one
                        // edge, the selected section's controls on the other.
                        Row(Modifier.fillMaxSize()) {
                            // The rail is a fixed 260 dp and fills the height; keys by enum name
                            // keep each row's state tied to its section if the order changes.
                            LazyColumn(
                                modifier = Modifier.width(260.dp).fillMaxHeight().background(HEADER),
                                contentPadding = PaddingValues(vertical = 12.dp),
                            ) {
                                // A click only changes `section`; the right pane then recomposes
                                // with that section's rows, and focus stays in the rail.
                                items(Section.entries, key = { it.name }) { item ->
                                    SectionRow(
                                        labelRes = sectionLabel(item),
                                        active = item == section,
                                        focusRequester = railFocus.getValue(item),
                                        onClick = { section = item },
                                    )
                                }
                                // The close row has no FocusRequester, so the focus effects above
                                // never target it.
                                item {
                                    Spacer(Modifier.height(10.dp))
                                    SectionRow(R.string.settings_close, false, onClick = onDismiss)
                                }
                            }
                            // weight(1f) gives the content pane all width left after the 260 dp
                            // rail.
                            Column(Modifier.weight(1f).fillMaxHeight()) {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(HEADER)
                                        .padding(horizontal = 24.dp, vertical = 14.dp),
                                ) {
                                    // The pane header repeats the selected section's name above
                                    // its controls.
                                    Text(
                                        text = stringResource(sectionLabel(section)),
                                        color = Color.White,
                                        fontWeight = FontWeight.Black,
                                        fontSize = 20.sp,
                                    )
                                }
                                // One scroll state for the pane, not keyed by section, so the
                                // scroll offset is kept when another section is chosen.
                                val sectionScroll = rememberScrollState()
                                // The pane takes the height below the header through weight and
                                // scrolls vertically, with 18 dp between rows of the section.
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .scrollMagnet(sectionScroll)
                                        .verticalScroll(sectionScroll)
                                        .padding(24.dp),
                                    verticalArrangement = Arrangement.spacedBy(18.dp),
                                ) {
                                    // The section's rows are emitted straight into this Column, so
                                    // its spacing applies to each row.
                                    sectionContent(section)
                                }
                            }
                        }
                    } else if (open) {
                        // The single-pane page has its own scroll state, separate from the list's,
                        // because the two branches are different parts of the composition.
                        val scroll = rememberScrollState()
                        Column(
                            Modifier
                                .fillMaxSize()
                                .scrollMagnet(scroll)
                                .verticalScroll(scroll)
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Wrapping Back in a Box carrying backFocus gives the focus effect a
                            // target when a page opens.
                            Box(Modifier.focusRequester(backFocus)) {
                                // Back only clears `open`; the section stays chosen, so the list
                                // that comes back still marks it as active.
                                SettingsAction(tr(lang, "رجوع", "Back")) { open = false }
                            }
                            // The page title uses the HEADER color as text color here, while the
                            // wide layout uses it as a background.
                            Text(
                                text = stringResource(sectionLabel(section)),
                                color = HEADER,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                            // Same content as the wide pane; the section rows are emitted into a
                            // Column with tighter 6 dp spacing.
                            sectionContent(section)
                        }
                    } else {
                        // The list of sections also scrolls, so every entry stays reachable on a
                        // short panel.
                        val scroll = rememberScrollState()
                        Column(
                            Modifier
                                .fillMaxSize()
                                .scrollMagnet(scroll)
                                .verticalScroll(scroll)
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Choosing an entry both selects it and opens its page; the change to
                            // `open` then restarts the focus effect, which moves focus to Back.
                            Section.entries.forEach { item ->
                                SectionRow(
                                    labelRes = sectionLabel(item),
                                    active = item == section,
                                    focusRequester = railFocus.getValue(item),
                                    onClick = { section = item; open = true },
                                )
                            }
                            Spacer(Modifier.height(6.dp))
                            // Unlike the wide rail, the close entry here is a plain action button
                            // rather than a SectionRow.
                            SettingsAction(stringResource(R.string.settings_close)) { onDismiss() }
                        }
                    }
                }
            }
        }
    }
}

/** The flat settings the panel is given, under the names the section rows read. */
private class SettingsUi(
    val lang: Lang, val mosque: Mosque?, val mosqueFieldFocus: FocusRequester, val title: String,
    val styleIsClassic: Boolean, val showPicture: Boolean, val wallpaper: WallpaperSettings,
    val theme: Int, val indicDigits: Boolean, val rotation: Int, val font: ArabicFont,
    val clockFace: ClockFace, val iqama: List<IqamaSetting>, val ghurubi: Boolean, val screens: Boolean,
    val praying: Boolean, val extra: ExtraSettings, val dhuhr: Int, val ticker: Boolean,
    val tickerText: String, val verses: Boolean, val verseText: String, val slides: SlidesSettings,
    val weather: WeatherSettings, val timeSync: TimeSyncSettings, val deviceInfo: Boolean,
    val sound: Boolean, val autostart: Boolean, val hijri: Int,
)

/** The panel's change callbacks, under the names the section rows call. */
private class SettingsActions(
    val onPickMosque: () -> Unit, val onTitleChange: (String) -> Unit, val onStyleChange: (Boolean) -> Unit,
    val onShowPictureChange: (Boolean) -> Unit, val onWallpaperChange: (WallpaperSettings) -> Unit,
    val onThemeChange: (Int) -> Unit, val onWallpaperFiles: () -> Unit, val onIndicDigitsChange: (Boolean) -> Unit,
    val onRotationChange: (Int) -> Unit, val onLangChange: (Lang) -> Unit,
    val onFontChange: (ArabicFont) -> Unit, val onClockFaceChange: (ClockFace) -> Unit,
    val onIqamaChange: (Int, IqamaSetting) -> Unit, val onGhurubiChange: (Boolean) -> Unit,
    val onScreensChange: (Boolean) -> Unit, val onPrayingChange: (Boolean) -> Unit,
    val onExtraSettingsChange: (ExtraSettings) -> Unit, val onTickerChange: (Boolean) -> Unit,
    private val tickerText: (String) -> Unit, val onAyatToggle: (Boolean) -> Unit, private val ayatText: (String) -> Unit,
    val onSlidesSettingsChange: (SlidesSettings) -> Unit, val onPreviewSlides: () -> Unit,
    val onWeatherSettingsChange: (WeatherSettings) -> Unit, val onTimeSyncSettingsChange: (TimeSyncSettings) -> Unit,
    val onDeviceInfoChange: (Boolean) -> Unit, private val sound: (Boolean) -> Unit, private val testSound: (Alert) -> Unit,
    private val autostart: (Boolean) -> Unit, val backupPrefs: SharedPreferences,
    val onHijriAdjustmentChange: (Int) -> Unit, val onPrayerMinutesChange: (Int, Int) -> Unit,
) {
    // These wrappers expose the private constructor lambdas as member functions so
    // SettingsPanelContent can pass them as function references such as
    // actions::onTickerTextChange.
    fun onTickerTextChange(text: String) = tickerText(text)
    fun onAyatTextChange(text: String) = ayatText(text)
    fun onSoundChange(on: Boolean) = sound(on)
    fun onTestSound(alert: Alert) = testSound(alert)
    fun onAutostartChange(on: Boolean) = autostart(on)
}

/** One section's rows, from the panel's flat settings. */
@Composable
private fun SettingsRows(
    shown: Section, lang: Lang, mosque: Mosque?, mosqueFocus: FocusRequester, onPickMosque: () -> Unit,
    title: String, onTitle: (String) -> Unit, classic: Boolean, onClassic: (Boolean) -> Unit,
    showPicture: Boolean, onShowPicture: (Boolean) -> Unit, wallpaper: WallpaperSettings,
    onWallpaper: (WallpaperSettings) -> Unit, theme: Int, onTheme: (Int) -> Unit, onWallpaperFiles: () -> Unit,
    indicDigits: Boolean, onIndicDigits: (Boolean) -> Unit, rotation: Int, onRotation: (Int) -> Unit,
    onLang: (Lang) -> Unit, arabicFont: ArabicFont, onArabicFont: (ArabicFont) -> Unit, clockFace: ClockFace,
    onClockFace: (ClockFace) -> Unit, iqama: List<IqamaSetting>, onIqama: (Int, IqamaSetting) -> Unit,
    ghurubi: Boolean, onGhurubi: (Boolean) -> Unit, showAdhanIqama: Boolean, onShowAdhanIqama: (Boolean) -> Unit,
    showPraying: Boolean, onShowPraying: (Boolean) -> Unit, extras: ExtraSettings, dhuhr: Int,
    onExtras: (ExtraSettings) -> Unit, showTicker: Boolean, onShowTicker: (Boolean) -> Unit, notices: String,
    onNotices: (String) -> Unit, showVerses: Boolean, onShowVerses: (Boolean) -> Unit, verses: String,
    onVerses: (String) -> Unit, slides: SlidesSettings, onSlides: (SlidesSettings) -> Unit,
    onPreviewSlides: () -> Unit, weather: WeatherSettings, onWeather: (WeatherSettings) -> Unit,
    timeSync: TimeSyncSettings, onTimeSync: (TimeSyncSettings) -> Unit, deviceInfo: Boolean,
    onDeviceInfo: (Boolean) -> Unit, sound: Boolean, onSound: (Boolean) -> Unit, onTestSound: (Alert) -> Unit,
    autoStart: Boolean, onAutoStart: (Boolean) -> Unit, prefs: SharedPreferences, onHijriAdjust: (Int) -> Unit,
    hijriAdjust: Int, onPrayerMinutes: (Int, Int) -> Unit, prayerMinutes: List<Int>,
) = SettingsPanelContent(
    SettingsUi(lang, mosque, mosqueFocus, title, classic, showPicture, wallpaper, theme, indicDigits, rotation,
        arabicFont, clockFace, iqama, ghurubi, showAdhanIqama, showPraying, extras, dhuhr, showTicker, notices,
        showVerses, verses, slides, weather, timeSync, deviceInfo, sound, autoStart, hijriAdjust),
    SettingsActions(onPickMosque, onTitle, onClassic, onShowPicture, onWallpaper, onTheme, onWallpaperFiles,
        onIndicDigits, onRotation, onLang, onArabicFont, onClockFace, onIqama, onGhurubi, onShowAdhanIqama,
        onShowPraying, onExtras, onShowTicker, onNotices, onShowVerses, onVerses, onSlides, onPreviewSlides,
        onWeather, onTimeSync, onDeviceInfo, onSound, onTestSound, onAutoStart, prefs, onHijriAdjust, onPrayerMinutes),
    prayerMinutes, shown,
)

/**
 * Emits one section's rows directly into the caller's Column, with no container of its own, so the
 * caller's spacing and scrolling apply. The `when` covers each Section entry, and adding an entry
 * to Section makes this fail to compile until it gets a branch.
 */
@Composable
private fun SettingsPanelContent(
    ui: SettingsUi,
    actions: SettingsActions,
    prayerMinutes: List<Int>,
    sec: Section,
) {
    // Picked out once because nearly every branch needs the language for its texts.
    val lang = ui.lang
    when (sec) {
        // The mosque row, the screen title and the display style.
        Section.MOSQUE -> {
            Text(Texts.mosqueLabel(lang))
            // The row's focus requester is the one the panel's picker effect targets when the
            // picker closes.
            MosqueRow(lang, ui.mosque, ui.mosqueFieldFocus, onPick = actions.onPickMosque)
            Text(Texts.pickMosqueHint(lang), color = PANEL_DIM, fontSize = 14.sp)
            Text(Texts.titleLabel(lang), modifier = Modifier.padding(top = 12.dp))
            // The title goes out only through onCommit, so the panel's title changes only when
            // EditableText reports a commit.
            EditableText(Texts.titleLabel(lang), ui.title, true, onCommit = actions.onTitleChange)
            Text(Texts.styleLabel(lang), modifier = Modifier.padding(top = 12.dp))
            // The two style rows are mutually exclusive: the clocks style is shown selected when
            // classic is off.
            RadioRow(
                Texts.styleClocks(lang),
                !ui.styleIsClassic,
                { actions.onStyleChange(false) },
            )
            RadioRow(
                Texts.styleClassic(lang),
                ui.styleIsClassic,
                { actions.onStyleChange(true) },
            )
            // The picture option only applies to the classic style, so it is hidden otherwise; its
            // stored value is left as it was.
            if (ui.styleIsClassic) {
                CheckRow(
                    Texts.showPicture(lang),
                    ui.showPicture,
                    { actions.onShowPictureChange(!ui.showPicture) },
                )
            }
        }
        // Background type, dimming and picker are handled by WallpaperSection; the theme index
        // travels separately from WallpaperSettings.
        Section.BACKGROUND -> WallpaperSection(
            lang,
            ui.wallpaper,
            actions.onWallpaperChange,
            ui.theme,
            actions.onThemeChange,
            actions.onWallpaperFiles,
        )
        // Language, digits, Arabic font, clock face and rotation.
        Section.DISPLAY -> DisplaySection(
            lang,
            ui.indicDigits,
            actions.onIndicDigitsChange,
            ui.rotation,
            actions.onRotationChange,
            actions.onLangChange,
            ui.font,
            actions.onFontChange,
            ui.clockFace,
            actions.onClockFaceChange,
        )
        // Iqama offsets, the hijri date adjustment and the ghurubi option.
        Section.TIMES -> {
            IqamaSection(lang, ui.iqama, actions.onIqamaChange)
            Text(Texts.hijriAdjustLabel(lang), modifier = Modifier.padding(top = 12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The buttons step by one and disable at the ends, so changes made here keep the
                // adjustment within -2..2.
                TextButton(
                    onClick = { actions.onHijriAdjustmentChange(ui.hijri - 1) },
                    enabled = ui.hijri > -2,
                ) { Text("−", fontSize = 20.sp) }
                // Zero is shown bare; other values get an explicit sign through %+d with Locale.US
                // digits, so 1 shows as "+1" and -2 as "-2", each behind a left-to-right mark.
                val label = if (ui.hijri == 0) {
                    "0"
                } else {
                    // Left-to-right mark keeps the sign in front of the number in RTL layouts.
                    String.format(
                        Locale.US,
                        "\u200e%+d",
                        ui.hijri,
                    )
                }
                Text(label, fontSize = 20.sp)
                TextButton(
                    onClick = { actions.onHijriAdjustmentChange(ui.hijri + 1) },
                    enabled = ui.hijri < 2,
                ) { Text("+", fontSize = 20.sp) }
            }
            // A single checkbox that flips ghurubi; the heading above it is separate text.
            Text(Texts.ghurubiLabel(lang), modifier = Modifier.padding(top = 12.dp))
            CheckRow(
                Texts.ghurubiOn(lang),
                ui.ghurubi,
                { actions.onGhurubiChange(!ui.ghurubi) },
            )
        }
        // The adhan/iqama screens, the praying screen with per-prayer durations, and the extra
        // settings.
        Section.SCREENS -> {
            Text(Texts.screensLabel(lang))
            CheckRow(
                Texts.adhanIqamaScreens(lang),
                ui.screens,
                { actions.onScreensChange(!ui.screens) },
            )
            CheckRow(
                Texts.prayingScreen(lang),
                ui.praying,
                { actions.onPrayingChange(!ui.praying) },
            )
            if (ui.praying) {
                // prayerMinutes is indexed by the position in PRAYERS, so it must hold at least
                // PRAYERS.size entries or this throws.
                PRAYERS.forEachIndexed { i, p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            Texts.prayerName(lang, p),
                            modifier = Modifier.width(110.dp),
                            color = onPanel(p.color),
                            fontWeight = FontWeight.Bold,
                        )
                        // The buttons step by one and disable at the ends, keeping values set here
                        // within 1..30; e.g. at 1 only + works, at 30 only −.
                        TextButton(
                            onClick = {
                                actions.onPrayerMinutesChange(
                                    i,
                                    prayerMinutes[i] - 1,
                                )
                            },
                            enabled = prayerMinutes[i] > 1,
                        ) { Text("−", fontSize = 18.sp) }
                        // The minute count is shown with the unit word for the language, e.g. "10"
                        // followed by the minutes unit.
                        Text("${prayerMinutes[i]} ${Texts.minutesUnit(lang)}", fontSize = 18.sp)
                        TextButton(
                            onClick = {
                                actions.onPrayerMinutesChange(
                                    i,
                                    prayerMinutes[i] + 1,
                                )
                            },
                            enabled = prayerMinutes[i] < 30,
                        ) { Text("+", fontSize = 18.sp) }
                    }
                }
            }
            // Extra settings also receive the dhuhr value, which the panel passes through
            // unchanged.
            ExtraSettingsSection(
                lang,
                ui.extra,
                ui.dhuhr,
                actions.onExtraSettingsChange,
            )
        }
        // Ticker notices for every style; verse lines only for the classic style.
        Section.NOTICES -> {
            Text(Texts.tickerLabel(lang))
            CheckRow(
                Texts.tickerOn(lang),
                ui.ticker,
                { actions.onTickerChange(!ui.ticker) },
            )
            // The notice list is edited as the single ticker string and saved through
            // onTickerTextChange.
            if (ui.ticker) {
                NoticeListEditor(
                    lang,
                    Texts.tickerLabel(lang),
                    tr(
                        lang,
                        "إضافة إعلان جديد",
                        "Add a notice",
                    ),
                    ui.tickerText,
                    actions::onTickerTextChange,
                )
            }
            // Verses appear only with the classic style, so the whole block is hidden for the
            // clocks style; the verse settings keep their values.
            if (ui.styleIsClassic) {
                Text(
                    Texts.verseLabel(lang),
                    modifier = Modifier.padding(top = 16.dp),
                    fontWeight = FontWeight.Bold,
                )
                // The checkbox label has no Texts entry and is built inline with tr.
                val verseLabel = tr(
                    lang,
                    "عرض الآيات تحت الساعة",
                    "Show the verses under the time",
                )
                CheckRow(
                    verseLabel,
                    ui.verses,
                    { actions.onAyatToggle(!ui.verses) },
                )
                if (ui.verses) {
                    NoticeListEditor(
                        lang,
                        Texts.verseLabel(lang),
                        tr(
                            lang,
                            "إضافة سطر جديد",
                            "Add a line",
                        ),
                        ui.verseText,
                        actions::onAyatTextChange,
                    )
                }
            }
        }
        // Slides also need the mosque, for its online page and for filtering the stored slides.
        Section.SLIDES -> SlidesSection(
            lang,
            ui.slides,
            actions.onSlidesSettingsChange,
            actions.onPreviewSlides,
            ui.mosque,
        )
        // Weather, time sync and device info share one section, one block after another.
        Section.WEATHER -> {
            WeatherSettingsSection(
                lang,
                ui.weather,
                actions.onWeatherSettingsChange,
            )
            TimeSyncSection(
                lang,
                ui.timeSync,
                actions.onTimeSyncSettingsChange,
            )
            DeviceInfoSection(
                lang,
                ui.deviceInfo,
                actions.onDeviceInfoChange,
            )
        }
        // Sound and autostart go through the wrapper functions because their lambdas are private
        // in SettingsActions.
        Section.SYSTEM -> SystemSection(
            lang,
            ui.sound,
            actions::onSoundChange,
            actions::onTestSound,
            ui.autostart,
            actions::onAutostartChange,
        )
        // The backup section writes the SharedPreferences the panel was given, and the about block
        // follows it.
        Section.BACKUP -> {
            BackupSection(lang, actions.backupPrefs)
            AboutSection(lang)
        }
    }
}

// The settings panel: a compact layout (sections list or one section's page)
// on narrow panels, and a rail plus content pane on wide ones.
@Composable
private fun BoxScope.SettingsPanel(
    lang: Lang,
    onDone: () -> Unit,
    content: @Composable (Section) -> Unit,
) {
    // rememberSaveable keeps the chosen section, the layout kind and the open page across
    // recreation of the activity.
    var selected by rememberSaveable { mutableStateOf(Section.MOSQUE) }
    // Whether the panel currently uses the compact (phone) layout.
    var isCompact by rememberSaveable { mutableStateOf(true) }
    // On the compact panel, whether a section's page replaces the sections list.
    var detailOpen by rememberSaveable { mutableStateOf(false) }
    // One focus requester per section, plus one for the page's back arrow.
    val sectionRequesters = Section.entries.associateWith { remember(it) { FocusRequester() } }
    // The requester for the back arrow of a compact page.
    val backRequester = remember { FocusRequester() }

    // Every fresh open always starts on the list.
    LaunchedEffect(Unit) { detailOpen = false }

    // Everything is drawn inside Panel, which receives onDone.
    Panel(onDone = onDone) {
        BoxWithConstraints {
            // Below 600 dp the compact layout is used; e.g. 599 dp shows the list or one page, 600
            // dp shows the rail and the pane.
            val compact = maxWidth < 600.dp
            // The SideEffect is only added when the saved value is stale, so isCompact is not
            // rewritten on each composition.
            if (compact != isCompact) {
                SideEffect { isCompact = compact }
            }
            // In compact mode either the list or one page is shown, never both.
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
                        // A tap selects the section and opens its page in one step.
                        Section.entries.forEach { section ->
                            // A tap selects the section and opens its page.
                            SectionListItem(section.icon, section.title(lang), lang == Lang.AR, sectionRequesters.getValue(section)) {
                                selected = section
                                detailOpen = true
                            }
                        }
                        // Done leaves the panel through onDone; it is the last item of the list.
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
                        // The back arrow only closes the page; `selected` keeps its value, so
                        // reopening the list shows the same choice.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            BackArrow(lang, backRequester) { detailOpen = false }
                            Text(selected.title(lang), color = PANEL_ACCENT, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        }
                        // Keyed by section so each section gets its own scroll state.
                        key(selected) {
                            // weight(1f) makes the page body take the height under the header row,
                            // so only the body scrolls and the header stays in place.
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
                // Returning here ends the compact branch, so the wide rail below is composed only
                // when the panel is at least 600 dp wide.
                return@BoxWithConstraints
            }

            // A page left open from the compact layout is closed once the
            // panel is wide.
            if (detailOpen) LaunchedEffect(Unit) { detailOpen = false }

            // The rail is 34% of the width up to 240 dp: e.g. 600 dp gives 204 dp and 900 dp gives
            // the full 240 dp.
            val railWidth = minOf(240.dp, maxWidth * 0.34f)

            // Low-height TV and desktop presentations compact settings chrome
            // instead of spending rows on permanently visible navigation detail.
            val shortHeight = maxHeight < 560.dp

            // Rail on the start edge, content pane taking the rest.
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // When focus arrives from outside the focus group it goes to the selected
                // section's item rather than the first item of the rail.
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
                    // Short panels drop the rail title and move Done into the content header to
                    // save rows.
                    if (!shortHeight) Text(
                        Texts.settingsTitle(lang),
                        modifier = Modifier.padding(start = 8.dp, bottom = 6.dp),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // RailItem selects on gaining focus, so moving the D-pad through the rail
                    // changes the shown section without any press.
                    Section.entries.forEach { section ->
                        // Browsing only changes the selected section; it does
                        // not move focus into the controls.
                        RailItem(section.icon, section.title(lang), section == selected, sectionRequesters.getValue(section), shortHeight) { selected = section }
                    }
                    // Done sits under the rail only on tall panels; on short ones it moves next to
                    // the section title.
                    if (!shortHeight) TextButton(onClick = onDone, modifier = Modifier.padding(top = 8.dp)) { Text(Texts.done(lang), fontSize = 18.sp) }
                }
                // The content pane has smaller top and end padding on short panels: 8 dp instead
                // of 20 dp on top, and 12 dp instead of 24 dp at the end.
                Column(
                    Modifier.weight(1f).fillMaxHeight()
                        .padding(start = 24.dp, top = if (!shortHeight) 20.dp else 8.dp, end = if (shortHeight) 12.dp else 24.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            selected.title(lang),
                            modifier = Modifier.weight(1f),
                            color = PANEL_ACCENT,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // On short panels this is the only Done button, since the rail hides its
                        // own.
                        if (shortHeight) TextButton(onClick = onDone) { Text(Texts.done(lang), fontSize = 18.sp) }
                    }
                    // Keyed by section so each section gets its own scroll state.
                    key(selected) {
                        // weight(1f) keeps the scrolling body inside the pane under the title row.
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
    // The action fires only on key-up, so one press of OK calls it once even when the key-down
    // repeats; returning `ok` consumes both the down and up events of these three keys.
    if (ok && event.type == KeyEventType.KeyUp) onPress()
    // Keys other than OK, Enter and NumPadEnter are not consumed, so D-pad movement still reaches
    // focus navigation.
    ok
}

/**
 * A focusable text arrow that calls onBack on tap or OK. It points right in Arabic and left
 * otherwise, toward the start edge of the layout. The focus requester comes before focusable, so
 * requestFocus on it lands on this arrow.
 */
@Composable
private fun BackArrow(
    lang: Lang,
    focus: FocusRequester,
    onBack: () -> Unit,
) {
    // One interaction source serves both focus tracking for the ring and the click handler, so the
    // ring follows the same focus the click uses.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(50)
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
 * One row of the compact section list: icon, label and a chevron toward the page. It opens on tap
 * or OK and draws the focus ring only in keyboard mode.
 */
@Composable
private fun SectionListItem(
    icon: String,
    label: String,
    arabic: Boolean,
    focus: FocusRequester,
    onOpen: () -> Unit,
) {
    // The interaction source feeds the focus ring, and indication = null on the click drops the
    // default ripple, so the ring is the only visual feedback.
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
        // The icon is a text string drawn at 20 sp.
        Text(icon, fontSize = 20.sp, lineHeight = 24.sp)
        // weight(1f) lets the label take the room between icon and chevron.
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

// --- Themed focus item for the left rail; gaining focus selects it ---

@Composable
private fun RailItem(
    icon: String, label: String, selected: Boolean,
    focus: FocusRequester, compact: Boolean,
    onSelect: () -> Unit,
) {
    // Selection follows focus: onFocusChanged calls onSelect as soon as the item gains focus, and
    // a click does the same.
    val interaction = remember { MutableInteractionSource() }
    // Read as `.value` in place rather than by delegation; it is the same focus state.
    val focused = interaction.collectIsFocusedAsState().value
    val shape = RoundedCornerShape(12.dp)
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
        // Icon and label are both held to one line, and the label is ellipsized, so long titles
        // never make the rail rows taller.
        Text(icon, fontSize = 16.sp, lineHeight = 20.sp)
        // The selected section is shown bold in the text color, the others normal in the dimmed
        // color.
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

// Mosque row of the settings panel: thumbnail, name, area and the "pick mosque" label,
// with a focus ring drawn around the row.
@Composable
private fun MosqueRow(
    lang: Lang,
    mosque: Mosque?,
    requester: FocusRequester,
    onPick: () -> Unit,
) {
    // The row has no separate focusable modifier; the clickable provides the focus target, and the
    // requester placed before it lets the panel move focus here after the picker closes.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    BoxWithConstraints {
        // On narrow screens the pick label moves under the mosque name.
        val narrow = maxWidth < 420.dp
        // The same 12 dp shape clips the row and draws its focus ring.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .focusRequester(requester)
                .border(3.dp, if (ringOn(focused)) PANEL_ACCENT else Color.Transparent, RoundedCornerShape(12.dp))
                .clickable(interactionSource = source, indication = null, onClick = onPick)
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no mosque, the row shows a dash as its name and no thumbnail or area.
            if (mosque != null) MosqueThumb(mosque, 56.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // Bold name first, then the area in dimmed text.
                Text(mosque?.title(lang) ?: "—", fontSize = 19.sp, fontWeight = FontWeight.Bold)
                if (mosque != null) Text(mosque.area(lang), color = PANEL_DIM, fontSize = 15.sp)
                if (narrow) Text(
                    text = Texts.pickMosque(lang),
                    modifier = Modifier.padding(top = 4.dp),
                    color = PANEL_ACCENT, fontSize = 17.sp,
                )
            }
            // On wider rows the pick label sits at the end of the row instead of under the name.
            if (!narrow) Text(
                text = Texts.pickMosque(lang), color = PANEL_ACCENT, fontSize = 17.sp,
            )
        }
    }
}

/**
 * Radio groups for language, digits, Arabic font, clock face and rotation. Each choice is passed
 * straight to its callback, and the shown selection comes from the values the caller passes back.
 */
@Composable
private fun DisplaySection(
    lang: Lang,
    indicDigits: Boolean,
    onIndicDigits: (Boolean) -> Unit,
    rotation: Int,
    onRotation: (Int) -> Unit,
    onLang: (Lang) -> Unit,
    arabicFont: ArabicFont,
    onArabicFont: (ArabicFont) -> Unit,
    clockFace: ClockFace,
    onClockFace: (ClockFace) -> Unit,
) {
    // Language — one row per language; tapping switches only when it differs from the current one.
    Text(Texts.languageLabel(lang))
    // Reselecting the current language does nothing, so onLang only fires for a real change.
    RadioRow("العربية", lang == Lang.AR) { if (lang != Lang.AR) onLang(Lang.AR) }
    RadioRow("English", lang == Lang.EN) { if (lang != Lang.EN) onLang(Lang.EN) }

    // Digit style — Western or Arabic-Indic numerals.
    Text(Texts.digitsLabel(lang), modifier = Modifier.padding(top = 12.dp))
    // The labels show the digit shapes themselves; the digit callbacks fire even when the option
    // is already selected.
    RadioRow("0123456789", !indicDigits) { onIndicDigits(false) }
    RadioRow("٠١٢٣٤٥٦٧٨٩", indicDigits) { onIndicDigits(true) }

    // Arabic typeface — one row per font, each label drawn in its own family.
    Text(Texts.fontLabel(lang), modifier = Modifier.padding(top = 12.dp))
    // One row per ArabicFont entry, each label drawn in its own font family so the choice shows
    // what it looks like.
    ArabicFont.entries.forEach { f ->
        Row(Modifier.fillMaxWidth().clickable { onArabicFont(f) }, verticalAlignment = Alignment.CenterVertically) {
            // onClick = null leaves the tap to the clickable row, so the button and the label make
            // one touch target.
            RadioButton(selected = f == arabicFont, onClick = null)
            Text(f.label, fontFamily = f.family, fontSize = 20.sp)
        }
    }

    // Clock face — preview image and localized name for each face.
    Text(Texts.faceLabel(lang), modifier = Modifier.padding(top = 12.dp))
    // Each face shows its preview image and its name for the current language.
    ClockFace.entries.forEach { cf ->
        Row(Modifier.fillMaxWidth().clickable { onClockFace(cf) }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = cf == clockFace, onClick = null)
            Image(painterResource(cf.image), contentDescription = null, modifier = Modifier.size(40.dp))
            Text(if (lang == Lang.AR) cf.arabic else cf.english, fontSize = 18.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }

    // Screen rotation — options 0, 1 and -1.
    Text(Texts.rotationLabel(lang), modifier = Modifier.padding(top = 12.dp))
    // The three rotation values are offered in this order; the text for each comes from
    // Texts.rotationOption.
    for (option in listOf(0, 1, -1)) {
        Row(Modifier.fillMaxWidth().clickable { onRotation(option) }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = rotation == option, onClick = null)
            Text(Texts.rotationOption(lang, option), fontSize = 18.sp)
        }
    }
}

/**
 * Per prayer, a relative-or-fixed radio pair and, under it, the controls for the chosen kind.
 * `list` is indexed by the position in PRAYERS, so it must have at least PRAYERS.size entries.
 */
@Composable
private fun IqamaSection(lang: Lang, list: List<IqamaSetting>, onChange: (Int, IqamaSetting) -> Unit) {
    Text(Texts.iqamaTitle(lang))
    PRAYERS.forEachIndexed { index, prayer ->
        val setting = list[index]
        // First row: the prayer's name in its color, then the Relative and Fixed choices.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                Texts.prayerName(lang, prayer),
                modifier = Modifier.width(110.dp),
                color = onPanel(prayer.color),
                fontWeight = FontWeight.Bold
            )
            // Each handler is remembered with `setting` as a key, so a new handler is built
            // whenever the setting changes; a handler kept from an older setting would copy stale
            // values back.
            val onSelectRelative = remember(onChange, index, setting) {
                { iqamaSelectRelative(onChange, index, setting) }
            }
            // The radio button and the label next to it fire the same change through separate
            // helpers.
            RadioButton(selected = !setting.fixed, onClick = onSelectRelative)
            val onClickRelative = remember(onChange, index, setting) {
                { iqamaClickRelative(onChange, index, setting) }
            }
            Text(
                Texts.relative(lang),
                modifier = Modifier.clickable(onClick = onClickRelative)
            )
            val onSelectFixed = remember(onChange, index, setting) {
                { iqamaSelectFixed(onChange, index, setting) }
            }
            RadioButton(selected = setting.fixed, onClick = onSelectFixed)
            val onClickFixed = remember(onChange, index, setting) {
                { iqamaClickFixed(onChange, index, setting) }
            }
            Text(
                Texts.fixed(lang),
                modifier = Modifier.clickable(onClick = onClickFixed)
            )
        }
        // The 110 dp start padding lines the second row up under the choices, past the name
        // column.
        Row(
            modifier = Modifier.padding(start = 110.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed iqama is adjusted in 5-minute steps around the clock; a relative one in
            // 1-minute steps.
            if (setting.fixed) {
                val onAdjust = remember(onChange, index, setting) {
                    { minutes: Int -> iqamaFixedShift(onChange, index, setting, minutes) }
                }
                // The minus and plus handlers depend only on onAdjust, which is rebuilt whenever
                // the setting changes.
                val onMinus = remember(onAdjust) { { onAdjust(-5) } }
                TextButton(onClick = onMinus, content = {})
                // fixedMinutes counts minutes from midnight: e.g. 1230 gives hour 20 and minute 30
                // for the 12-hour text.
                val timeText = time12(lang, setting.fixedMinutes / 60, setting.fixedMinutes % 60)
                // Forced left-to-right so the time reads in the same order inside an Arabic
                // layout.
                Text(timeText.toString(), fontSize = 20.sp, style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
                val onPlus = remember(onAdjust) { { onAdjust(5) } }
                TextButton(onClick = onPlus, content = {})
            } else {
                // The relative offset changes by one minute per tap.
                val onDecrement = remember(onChange, index, setting) {
                    { iqamaRelativeDecrement(onChange, index, setting) }
                }
                // Disabled at 0 and at 90, so the relative offset stays within 0..90 when changed
                // here.
                TextButton(
                    onClick = onDecrement,
                    enabled = setting.relativeMinutes > 0,
                    content = {}
                )
                Text("${setting.relativeMinutes} ${Texts.minutesUnit(lang)}", fontSize = 18.sp)
                val onIncrement = remember(onChange, index, setting) {
                    { iqamaRelativeIncrement(onChange, index, setting) }
                }
                TextButton(
                    onClick = onIncrement,
                    enabled = setting.relativeMinutes < 90,
                    content = {}
                )
            }
        }
    }
}

/**
 * Each Select/Click pair makes the same change: one is the radio button's handler, the other the
 * label's.
 */
private fun iqamaSelectRelative(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(false))
private fun iqamaClickRelative(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(false))
private fun iqamaSelectFixed(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(true))
private fun iqamaClickFixed(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(true))
/**
 * Adding the 1440 minutes of a day before % keeps the sum non-negative, because Kotlin's % takes
 * the sign of the dividend. For example 23:57 (1437) plus 5 gives (1437 + 5 + 1440) % 1440 = 2,
 * that is 00:02, and 00:02 minus 5 gives (2 - 5 + 1440) % 1440 = 1437, that is 23:57.
 */
private fun iqamaFixedShift(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting, offset: Int) {
    val total = 1440
    // Shifts the fixed time, wrapping past midnight.
    val shifted = (setting.fixedMinutes + offset + total) % total
    onChange(index, setting.copy(fixedMinutes = shifted))
}
/**
 * These helpers step by one without checking bounds; the buttons that call them are disabled at 0
 * and 90.
 */
private fun iqamaRelativeIncrement(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(relativeMinutes = setting.relativeMinutes + 1))
private fun iqamaRelativeDecrement(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(relativeMinutes = setting.relativeMinutes - 1))

/**
 * Adhan sound choice per prayer and one iqama sound, each with a test-play button. The choices are
 * read from and written to the "settings" SharedPreferences directly, not through the panel's
 * callbacks.
 */
@Composable
private fun AdhanSounds(lang: Lang) {
    val context = LocalContext.current
    // Opened once per composition of this section; the same file name is used by StandbySection.
    val preferences = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    val isArabic = lang == Lang.AR

    Text(if (isArabic) "صوت الأذان والإقامة" else "Adhan and iqama sounds", modifier = Modifier.padding(top = 12.dp))

    for (prayerIndex in PRAYERS.indices) {
        // remember inside the loop is positional, which stays stable because PRAYERS.indices is
        // the same on every composition; each prayer keeps its own state, loaded once from
        // preferences.
        val soundState = remember { mutableStateOf(AdhanSound.load(preferences, prayerIndex)) }
        // The choices list is per prayer, so different prayers can offer different sounds.
        val choices = AdhanSound.choices(prayerIndex)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            val label = if (isArabic) PRAYERS[prayerIndex].arabicName() else PRAYERS[prayerIndex].englishName()
            Text(label, modifier = Modifier.width(96.dp), fontSize = 18.sp)
            // The label button moves to the next sound and saves it at once.
            TextButton(onClick = { onAdhanNextClick(choices, preferences, prayerIndex, soundState) }) {
                AdhanSoundLabel(lang, soundState)
            }
            // The play button sounds the current choice without saving anything.
            TextButton(onClick = { onAdhanPlayClick(context, soundState) }) {
                Text(if (isArabic) "▶ تجربة" else "▶ Play")
            }
        }
    }

    // The iqama sound has one shared state, not one per prayer.
    val iqamaSoundState = remember { mutableStateOf(IqamaSound.load(preferences)) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (isArabic) "الإقامة" else "Iqama", modifier = Modifier.width(96.dp), fontSize = 18.sp)
        TextButton(onClick = { onIqamaNextClick(preferences, iqamaSoundState) }) {
            IqamaSoundLabel(lang, iqamaSoundState)
        }
        TextButton(onClick = { onIqamaPlayClick(context, iqamaSoundState) }) {
            Text(if (isArabic) "▶ تجربة" else "▶ Play")
        }
    }

    // Stops whatever AdhanPlayer is playing, adhan or iqama.
    TextButton(onClick = { AdhanPlayer.stop() }) {
        Text(if (isArabic) "■ إيقاف الصوت" else "■ Stop the sound")
    }

    // The background adhan note and its test are shown only when not on a TV.
    if (!AdhanAlarm.isTv(context)) {
        // The note and the delayed test apply to the background alarm path, which this section
        // treats as phone-only.
        Text(
            if (isArabic) "على الهاتف يُرفع الأذان في وقته حتى والتطبيق مغلق." else "On a phone the adhan plays on time even with the app closed.",
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        // Starts the delayed test that the button label describes.
        TextButton(onClick = { AdhanAlarm.test(context) }) {
            Text(
                if (isArabic) "⏱ تجربة بعد 15 ثانية (أغلق التطبيق)"
                else "⏱ Try in 15 seconds (close the app)"
            )
        }
    }
}

/**
 * These helpers read and write the MutableState so the click handlers stay plain functions outside
 * composition.
 */
private fun currentAdhanSound(state: MutableState<AdhanSound>) = state.value
private fun setAdhanSound(state: MutableState<AdhanSound>, sound: AdhanSound) { state.value = sound }

/**
 * For example, with three choices and the third one current, i is 2 and (2 + 1) % 3 = 0 selects
 * the first.
 */
private fun onAdhanNextClick(
    adhanSounds: List<AdhanSound>,
    prefs: SharedPreferences,
    prayerIndex: Int,
    state: MutableState<AdhanSound>
) {
    // Wraps from the last sound to the first. If the current sound isn't in the list, indexOf
    // gives -1, so the first entry is picked. An empty list throws ArithmeticException. The choice
    // is saved per prayerIndex.
    val i = adhanSounds.indexOf(currentAdhanSound(state)); setAdhanSound(state, adhanSounds[(i + 1) % adhanSounds.size]); AdhanSound.save(prefs, prayerIndex, currentAdhanSound(state))
}

/**
 * The angle marks around the name show that pressing steps through the choices.
 */
@Composable
private fun RowScope.AdhanSoundLabel(lang: Lang, state: MutableState<AdhanSound>) {
    Text("‹ ${currentAdhanSound(state).label(lang)} ›", fontSize = 17.sp)
}

/**
 * Plays the choice held in the state, which is the last one stepped to and saved.
 */
private fun onAdhanPlayClick(ctx: Context, state: MutableState<AdhanSound>) {
    AdhanPlayer.play(ctx, currentAdhanSound(state))
}

private fun currentIqamaSound(state: MutableState<IqamaSound>) = state.value
private fun setIqamaSound(state: MutableState<IqamaSound>, sound: IqamaSound) { state.value = sound }

/**
 * For example, with three IqamaSound entries and ordinal 2 current, (2 + 1) % 3 = 0 returns to the
 * first entry.
 */
private fun onIqamaNextClick(prefs: SharedPreferences, state: MutableState<IqamaSound>) {
    // Cycles in enum declaration order and wraps to the first entry. Unlike the adhan, this is
    // saved without a prayer index.
    setIqamaSound(state, IqamaSound.entries[(currentIqamaSound(state).ordinal + 1) % IqamaSound.entries.size]); IqamaSound.save(prefs, currentIqamaSound(state))
}

/**
 * Same label layout as the adhan one.
 */
@Composable
private fun RowScope.IqamaSoundLabel(lang: Lang, state: MutableState<IqamaSound>) {
    Text("‹ ${currentIqamaSound(state).label(lang)} ›", fontSize = 17.sp)
}

/**
 * The same player serves the iqama sound, so the Stop button ends it too.
 */
private fun onIqamaPlayClick(ctx: Context, state: MutableState<IqamaSound>) {
    AdhanPlayer.play(ctx, currentIqamaSound(state))
}

/**
 * Sound on/off and test buttons, the per-prayer sounds, auto-start with its overlay permission
 * shortcut, and the standby schedule.
 */
@Composable
private fun SystemSection(
    lang: Lang,
    sound: Boolean,
    onSound: (Boolean) -> Unit,
    onTestSound: (Alert) -> Unit,
    autoStart: Boolean,
    onAutoStart: (Boolean) -> Unit
) {
    Text(Texts.soundLabel(lang))
    // The whole row toggles sound; the Checkbox only shows state because onCheckedChange is null.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onSound(!sound) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = sound, onCheckedChange = null)
        Text(Texts.soundOn(lang), modifier = Modifier.padding(start = 8.dp), fontSize = 18.sp)
    }
    // The test buttons go out through onTestSound, so the caller decides how each Alert is played.
    Row {
        TextButton(onClick = { onTestSound(Alert.ADHAN) }) {
            Text(Texts.testAdhan(lang))
        }
        TextButton(onClick = { onTestSound(Alert.IQAMA) }) {
            Text(Texts.testIqama(lang))
        }
    }
    // The sound choices are composed here, after the on/off switch and the tests.
    AdhanSounds(lang)
    Text(Texts.autoStartLabel(lang), modifier = Modifier.padding(top = 12.dp))
    // The checkbox flips autoStart through the callback.
    CheckRow(Texts.autoStart(lang), autoStart) { onAutoStart(!autoStart) }
    val context = LocalContext.current
    // While auto-start is on but drawing over other apps is not allowed, offer the permission screen.
    if (autoStart && !Settings.canDrawOverlays(context)) {
        // runCatching drops the exception startActivity raises when no screen handles the
        // overlay-permission intent; NEW_TASK is added so the call also works from a context that
        // is not an activity.
        TextButton(onClick = {
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }) {
            Text(Texts.allowOverlay(lang))
        }
    }
    // The standby schedule follows the system options in the same column.
    StandbySection(lang)
}

/**
 * Edits a standby schedule kept in the "settings" SharedPreferences. It offers two methods, a TV
 * driven over its IP control or the Android device turning its own screen off, tracks the
 * permissions the Android method needs, shows the next standby and wake times, and has connection
 * and live tests. The other Settings* composables do not drive this state.
 */
@Composable
private fun StandbySection(lang: Lang) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()

    // Loaded once and then kept in step by update(); changes made to the preferences elsewhere
    // while this is shown are not picked up.
    var cfg by remember { mutableStateOf(StandbySettings.load(prefs)) }
    // The last test or error message; it stays until another action replaces it.
    var info by remember { mutableStateOf<String?>(null) }
    // True while the connection check runs; it disables both test buttons.
    var working by remember { mutableStateOf(false) }

    // Each edit updates the shown state, saves it and calls Standby.schedule, so the saved
    // settings and the schedule change together.
    fun update(next: StandbySettings) {
        cfg = next
        next.save(prefs)
        Standby.schedule(context)
    }

    // Turns a check result code into a message; codes not listed here are shown in parentheses
    // inside a generic refusal text.
    fun fail(code: String): String = when (code) {
        "no-connection" -> tr(lang,
            "لا يستجيب التلفاز. فعّل «التحكم عبر IP» في إعدادات الشبكة بالتلفاز.",
            "The TV doesn't answer. Turn on IP control in the TV's network settings.")
        "key" -> tr(lang,
            "الرمز غير صحيح، أو لم يُفعَّل «الرمز المشترك مسبقاً» في التلفاز.",
            "Wrong key, or the TV's pre-shared key isn't turned on.")
        else -> tr(lang, "رفض التلفاز الطلب ($code).", "The TV refused ($code).")
    }

    // ── أندرويد: إذن مدير الجهاز ──
    var adminOn by remember { mutableStateOf(Standby.adminActive(context)) }
    // The admin permission screen returns no usable result, so the permission state is read again
    // after it closes and the schedule is rebuilt.
    val adminLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        adminOn = Standby.adminActive(context)
        Standby.schedule(context)
    }

    // ── أندرويد: إذن الظهور فوق التطبيقات الأخرى ──
    // نحتاجه لإعادة تشغيل الشاشة قبل الفجر.
    var overlayOn by remember { mutableStateOf(Standby.canComeForward(context)) }
    // Same for the overlay permission: it is read again on return and the schedule rebuilt.
    val overlayLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        overlayOn = Standby.canComeForward(context)
        Standby.schedule(context)
    }

    // Any method other than "android" counts as TV mode, including StandbySettings.TV.
    val tvMode = cfg.method != "android"
    // The live test needs a key in TV mode, and both the admin and overlay permissions in Android
    // mode.
    val canOperate = if (tvMode) cfg.key.isNotBlank() else (adminOn && overlayOn)

    Text(tr(lang, "جدول وضع الاستعداد", "Standby schedule"), modifier = Modifier.padding(top = 12.dp))
    Text(
        tr(lang,
            "يطفئ الشاشة (وضع الاستعداد) بعد العشاء ويعيد تشغيلها قبل الفجر.",
            "Puts the screen in standby after Isha and turns it back on before Fajr."),
        fontSize = 14.sp, color = PANEL_DIM,
    )
    // Turning the schedule off hides all the options below but keeps the method, address and key
    // in the saved settings.
    CheckRow(tr(lang, "تفعيل جدول الاستعداد", "Use the standby schedule"), cfg.on) {
        update(cfg.copy(on = !cfg.on))
    }

    if (cfg.on) {
        // Choosing a method saves it and reschedules at once.
        RadioRow(
            tr(lang, "تلفاز Sony BRAVIA (التحكم عبر IP)", "Sony BRAVIA TV (IP control)"),
            tvMode,
        ) { update(cfg.copy(method = StandbySettings.TV)) }
        RadioRow(
            tr(lang, "أي تلفاز أو جهاز Android آخر (إطفاء الشاشة)", "Any other Android TV or box (screen off)"),
            !tvMode,
        ) { update(cfg.copy(method = "android")) }

        if (tvMode) {
            Text(
                tr(lang,
                    "يحتاج مرة واحدة في التلفاز: الإعدادات ← الشبكة والإنترنت ← الشبكة المنزلية ← التحكم عبر IP ← المصادقة " +
                    "«عادي ورمز مشترك مسبقاً» مع رمز تكتبه هنا أيضاً، وتفعيل «التشغيل عن بُعد».",
                    "Needs, once, on the TV: Settings > Network & Internet > Home network > IP control > " +
                    "Authentication \"Normal and Pre-Shared Key\" with a key you also type here, " +
                    "and \"Remote start\" on."),
                fontSize = 14.sp, color = PANEL_DIM,
            )
            Text(
                tr(lang, "عنوان التلفاز في الشبكة (IP)", "The TV's address on the network (IP)"),
                modifier = Modifier.padding(top = 8.dp),
            )
            // Each committed change to the address is saved and rescheduled through update.
            EditableText(
                tr(lang, "عنوان IP للتلفاز", "The TV's IP address"),
                cfg.ip,
                true,
            ) { update(cfg.copy(ip = it)) }
            Text(
                tr(lang, "الرمز المشترك مسبقاً (من إعدادات التلفاز)", "Pre-shared key (from the TV's settings)"),
                modifier = Modifier.padding(top = 8.dp),
            )
            // The key also gates the connection check and, in TV mode, the live test.
            EditableText(
                tr(lang, "الرمز المشترك مسبقاً", "Pre-shared key"),
                cfg.key,
                true,
            ) { update(cfg.copy(key = it)) }
        } else {
            Text(
                tr(lang,
                    "يطفئ التطبيق الشاشة بصلاحية «مشرف الجهاز» (وتتبعه الشاشة الموصولة عبر HDMI-CEC إن كان جهازاً منفصلاً)، " +
                    "ويعيد تشغيلها بمنبّه قبل الفجر. لحذف التطبيق لاحقاً أوقف هذه الصلاحية أولاً من إعدادات الأمان في الجهاز.",
                    "The app switches the screen off with the device administrator permission " +
                    "(a box's TV follows over HDMI-CEC) and wakes it with an alarm before Fajr. " +
                    "To uninstall the app later, first turn this permission off in the device's " +
                    "security settings."),
                fontSize = 14.sp, color = PANEL_DIM,
            )
            // Once the admin permission is active only a confirmation is shown; otherwise a button
            // requests it.
            if (adminOn) {
                Text(
                    tr(lang, "✓ صلاحية مشرف الجهاز مفعّلة.", "✓ Device administrator permission allowed."),
                    color = PANEL_ACCENT, fontSize = 15.sp,
                )
            } else {
                // If no activity can show the admin screen, launching throws, and the user gets a
                // message instead.
                TextButton({
                    try {
                        adminLauncher.launch(Standby.adminAddIntent(context))
                    } catch (e: Throwable) {
                        info = tr(lang, "هذا الجهاز لا يعرض شاشة هذه الصلاحية.", "This device has no screen for that permission.")
                    }
                }) { Text(tr(lang, "السماح بصلاحية مشرف الجهاز", "Allow the device administrator permission"), fontSize = 17.sp) }
            }
            // Same pattern for the overlay permission.
            if (overlayOn) {
                Text(
                    tr(lang,
                        "✓ السماح بالظهور فوق التطبيقات مفعّل (للتشغيل قبل الفجر).",
                        "✓ Display over other apps allowed (to wake before Fajr)."),
                    color = PANEL_ACCENT, fontSize = 15.sp,
                )
            } else {
                Text(
                    tr(lang,
                        "لإعادة تشغيل الشاشة قبل الفجر يحتاج التطبيق أيضاً إلى «الظهور فوق التطبيقات الأخرى».",
                        "To turn the screen back on before Fajr the app also needs \"Display over other apps\"."),
                    fontSize = 14.sp, color = PANEL_DIM,
                )
                TextButton({
                    try {
                        overlayLauncher.launch(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:${context.packageName}"),
                            )
                        )
                    } catch (e: Throwable) {
                        info = tr(lang, "هذا الجهاز لا يعرض شاشة هذه الصلاحية.", "This device has no screen for that permission.")
                    }
                }) { Text(tr(lang, "السماح بالظهور فوق التطبيقات", "Allow display over other apps"), fontSize = 17.sp) }
            }
        }

        // Each tap saves a one-minute change and reschedules; the shown number passes through
        // localDigits.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr(lang, "الاستعداد بعد أذان العشاء بـ", "Standby after the Isha adhan by"), modifier = Modifier.weight(1f))
            TextButton({ update(cfg.copy(sleepAfterIsha = cfg.sleepAfterIsha - 1)) }) { Text("−", fontSize = 22.sp) }
            Text("${localDigits(cfg.sleepAfterIsha.toString())} ${Texts.minutesUnit(lang)}", fontSize = 18.sp)
            TextButton({ update(cfg.copy(sleepAfterIsha = cfg.sleepAfterIsha + 1)) }) { Text("+", fontSize = 22.sp) }
        }
        // Same controls for the wake-up time before Fajr.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr(lang, "التشغيل قبل أذان الفجر بـ", "Back on before the Fajr adhan by"), modifier = Modifier.weight(1f))
            TextButton({ update(cfg.copy(wakeBeforeFajr = cfg.wakeBeforeFajr - 1)) }) { Text("−", fontSize = 22.sp) }
            Text("${localDigits(cfg.wakeBeforeFajr.toString())} ${Texts.minutesUnit(lang)}", fontSize = 18.sp)
            TextButton({ update(cfg.copy(wakeBeforeFajr = cfg.wakeBeforeFajr + 1)) }) { Text("+", fontSize = 22.sp) }
        }

        // ── المواعيد التالية ──
        val (nextSleep, nextWake) = remember(cfg) { Standby.nextTimes(cfg) }
        // Formats a time as 12-hour digits plus the period word for the language, then localizes
        // the digits.
        fun human(at: ZonedDateTime): String {
            val t = time12(lang, at.hour, at.minute, null)
            return localDigits(t.digits + " " + Texts.periodWord(lang, t.marker))
        }
        Text(
            tr(lang,
                "التالي: الاستعداد ${human(nextSleep)}، والتشغيل ${human(nextWake)}",
                "Next: standby at ${human(nextSleep)}, back on at ${human(nextWake)}"),
            fontSize = 15.sp, color = PANEL_ACCENT,
        )

        // The two test buttons sit side by side.
        Row(verticalAlignment = Alignment.Top) {
            TextButton(
                {
                    // `working` is set before the coroutine starts, so the buttons disable on the
                    // same frame as the tap.
                    working = true
                    scope.launch {
                        // The check runs in the composable's coroutine scope, which is cancelled
                        // if this section leaves the composition before it finishes.
                        val r = SonyBravia.check(cfg.ip, cfg.key)
                        working = false
                        // Only "ok-supported" counts as success; every other code goes through
                        // fail().
                        info = when (r) {
                            "ok-supported" -> tr(lang, "الاتصال يعمل. هذا التلفاز يدعم التشغيل عن بُعد.", "Connected. This TV supports remote start.")
                            else -> fail(r)
                        }
                    }
                },
                enabled = !working && tvMode && cfg.key.isNotBlank(),
            ) { Text(tr(lang, "اختبار الاتصال", "Check the connection"), fontSize = 16.sp) }

            // Runs the immediate test without waiting for any result and shows a fixed message.
            TextButton(
                {
                    // تجربة فورية: إطفاء الآن والتشغيل بعد دقيقتين
                    Standby.testNow(context)
                    info = tr(lang,
                        "جاري الاستعداد، وسيعود التشغيل بعد دقيقتين.",
                        "Standing by now; back on in 2 minutes.")
                },
                enabled = !working && canOperate,
            ) { Text(tr(lang, "تجربة: إطفاء الآن والتشغيل بعد دقيقتين", "Try it: standby now, back in 2 minutes"), fontSize = 16.sp) }
        }

        // The latest message shows under the buttons.
        info?.let { Text(it, color = PANEL_ACCENT, fontSize = 15.sp) }
    }
}

/**
 * One label per WallpaperMode entry, used by the background type radio rows.
 */
private fun modeName(lang: Lang, m: WallpaperMode): String = when (m) {
    WallpaperMode.THEMES -> tr(lang, "\u0635\u0648\u0631 \u0627\u0644\u062a\u0637\u0628\u064a\u0642", "The app's pictures")
    WallpaperMode.GRADIENT -> tr(lang, "\u062a\u062f\u0631\u0651\u062c \u0644\u0648\u0646\u064a", "Colour gradient")
    WallpaperMode.IMAGE -> tr(lang, "\u0635\u0648\u0631\u0629 \u0645\u0646 \u0627\u062e\u062a\u064a\u0627\u0631\u0643",
        "A picture of your own")
    WallpaperMode.SLIDESHOW -> tr(lang, "\u0639\u0631\u0636 \u0635\u0648\u0631 \u0645\u062a\u062a\u0627\u0628\u0639",
        "Slide show")
    WallpaperMode.VIDEO -> tr(lang, "\u0641\u064a\u062f\u064a\u0648", "Video")
}

/** Wallpaper category: background type, dimming, then the picker for the chosen type. */
@Composable
private fun WallpaperSection(
    lang: Lang,
    wp: WallpaperSettings,
    onWp: (WallpaperSettings) -> Unit,
    theme: Int,
    onTheme: (Int) -> Unit,
    onFiles: () -> Unit,
) {
    // The background type radio group: one row per WallpaperMode, each setting only `mode` in a
    // copy of the settings.
    Text(tr(lang, "نوع الخلفية", "Background type"))
    for (m in WallpaperMode.entries) RadioRow(modeName(lang, m), wp.mode == m) { onWp(wp.copy(mode = m)) }

    Text(
        tr(lang, "تظليل الخلفية لوضوح الساعات", "Shade over the background, so the clocks stand out"),
        Modifier.padding(top = 12.dp)
    )
    // Shade levels are stored as their index: 0 none, 1 light, 2 medium, 3 strong.
    Row {
        listOf(
            tr(lang, "بدون", "None"),
            tr(lang, "خفيف", "Light"),
            tr(lang, "متوسط", "Medium"),
            tr(lang, "قوي", "Strong"),
        ).forEachIndexed { i, label ->
            Row(
                modifier = Modifier.clickable { onWp(wp.copy(dim = i)) }.padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = wp.dim == i, onClick = null)
                Text(label, fontSize = 17.sp)
            }
        }
    }
    // The picker for the chosen mode follows below.
    Spacer(Modifier.height(12.dp))

    // Only the picker for the current mode is composed; settings of the other modes stay as they
    // are in WallpaperSettings.
    when (wp.mode) {
        // Themes use the separate theme index, not a field of WallpaperSettings.
        WallpaperMode.THEMES -> {
            Text(tr(lang, "اختر صورة", "Choose a picture"))
            // The extra last tile is plain black.
            TileGrid(THEMES.size + 1, 150.dp) { i ->
                Tile(150.dp, 84.dp, i == theme, { onTheme(i) }) {
                    // With N themes there are N + 1 tiles, and index N is the black tile; e.g.
                    // with 12 themes, index 12 is black and selects when theme == 12.
                    if (i < THEMES.size) ThemeThumb(THEMES[i].first)
                    else Text(
                        tr(lang, "أسود", "Black"),
                        Modifier.align(Alignment.Center),
                        color = PANEL_DIM
                    )
                }
            }
        }
        // Each gradient tile draws its brush at the tile's size with the gradient's name on top.
        WallpaperMode.GRADIENT -> {
            Text(tr(lang, "اختر تدرّجاً", "Choose a gradient"))
            TileGrid(GRADIENTS.size, 150.dp) { i ->
                val g = GRADIENTS[i]
                Tile(150.dp, 84.dp, i == wp.gradient, { onWp(wp.copy(gradient = i)) }) {
                    // The brush is built from `size` inside drawBehind, so it always spans the
                    // tile.
                    Box(Modifier.fillMaxSize().drawBehind { drawRect(g.brush(size)) })
                    Text(
                        g.name(lang),
                        Modifier.align(Alignment.BottomCenter).padding(4.dp),
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }
        }
        // The image, slideshow and video pickers also receive onFiles, which each of them calls
        // after changing stored files.
        WallpaperMode.IMAGE -> ImagePicker(lang, wp, onWp, onFiles)
        WallpaperMode.SLIDESHOW -> SlidePicker(lang, wp, onWp, onFiles)
        WallpaperMode.VIDEO -> VideoPicker(lang, wp, onWp, onFiles)
    }
}

/**
 * Sets a silent looping background video, either downloaded from a link or imported from the
 * device's videos. `busy` guards against starting two imports, and `message` shows the last
 * result.
 */
@Composable
private fun VideoPicker(
    lang: Lang,
    settings: WallpaperSettings,
    onSettingsChange: (WallpaperSettings) -> Unit,
    onPickFromFiles: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both are plain remember state, so they reset if this picker leaves the composition.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    // Runs an import in [scope]; runVideoJob raises [busy] around it, which greys out Remove and
    // Download for the whole import, and words the result.
    val launch: (suspend () -> WallpaperStore.VideoResult) -> Job = { action ->
        scope.launch { runVideoJob(lang, action, onPickFromFiles, onSettingsChange, settings, busy, message) }
    }
    Text(
        tr(lang,
            "يُعرض الفيديو بلا صوت ويتكرر. يُفضّل فيديو هادئ بدقة 1080p " +
                "وبطول دقيقة أو أكثر.",
            "The video plays silently on a loop. A calm 1080p clip of a " +
                "minute or more works best."),
        color = PANEL_DIM,
        fontSize = 15.sp,
    )
    // Checked on each composition, so the Remove row disappears once the file is gone and the
    // picker recomposes.
    if (WallpaperStore.video(context).exists()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr(lang, "الفيديو الحالي محفوظ في التطبيق.",
                    "The current video is kept in the app."),
                color = PANEL_DIM,
            )
            // Removal deletes the stored file, clears any message and calls onPickFromFiles so the
            // rest of the app can react to the change.
            TextButton(
                onClick = {
                    WallpaperStore.video(context).delete()
                    message.value = null
                    onPickFromFiles()
                },
                enabled = !busy.value,
            ) { Text(tr(lang, "حذف", "Remove")) }
        }
    }

    // From the internet: a direct .mp4 link, downloaded into the app.
    Text(
        tr(lang,
            "من الإنترنت: رابط ملف الفيديو (mp4)",
            "From the internet: a link to the video file (mp4)"),
        modifier = Modifier.padding(top = 8.dp),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every edit of the link is saved into the settings at once.
        EditableText(
            tr(lang, "رابط الفيديو", "Video link"),
            settings.videoUrl,
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = "\u200Ehttps://\u2026.mp4",
            onValueChange = { url ->
                onSettingsChange(settings.copy(videoUrl = url))
            },
        )
        // Download is disabled while busy or while the link is blank.
        TextButton(
            onClick = { launch { WallpaperStore.downloadVideo(context, settings.videoUrl) } },
            enabled = !busy.value && settings.videoUrl.isNotBlank(),
        ) { Text(tr(lang, "تحميل", "Download"), fontSize = 17.sp) }
    }
    // The result of the last import or download, if any.
    message.value?.let { Text(it, color = PANEL_ACCENT, fontSize = 15.sp) }

    // From the device's videos and from a USB stick.
    Text(
        tr(lang,
            "أو من فيديوهات الجهاز وذاكرة USB",
            "Or from the device's videos and USB stick"),
        modifier = Modifier.padding(top = 12.dp),
    )
    // No video is ever shown as selected; a pick while an import is running is ignored.
    Gallery(
        lang = lang,
        selected = { false },
        videos = true,
        onPick = { item ->
            if (!busy.value) launch { importVideoResult(context, item) }
        },
    )
}

/**
 * Chooses the interval and which gallery pictures are in the slideshow. A tap on a picture already
 * in the show deletes its file; a tap on any other picture downloads it into the slideshow folder.
 */
@Composable
private fun SlidePicker(
    lang: Lang, settings: WallpaperSettings,
    onWp: (WallpaperSettings) -> Unit, onFiles: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // ids الصور الموجودة الآن في مجلد العرض، تُقرأ مرة عند الفتح.
    val slides = remember {
        // IDs come from the stored file names: "m42.jpg" gives 42, and names that do not parse as
        // a number are dropped. The set is read only once, when this picker is first composed.
        mutableStateOf(
            WallpaperStore.slides(context)
                .mapNotNull { it.name.removePrefix("m").removeSuffix(".jpg").toLongOrNull() }
                .toSet()
        )
    }
    // True while one picture is downloading; taps on other pictures are ignored until it finishes.
    val downloading = remember { mutableStateOf(false) }
    Text(tr(lang, "تغيير الصورة كل", "Change the picture every"))
    Row(verticalAlignment = Alignment.Top) {
        // Each interval option only replaces slideMinutes in the settings.
        SLIDE_MINUTES.forEach { minutes ->
            val pick = remember(onWp, settings, minutes) {
                { chooseSlideOption(onWp, settings, minutes) }
            }
            Row(
                modifier = Modifier.clickable(onClick = pick).padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = settings.slideMinutes == minutes, onClick = null)
                Text(
                    localDigits(minutes.toString()) + " " + Texts.minutesUnit(lang),
                    fontSize = 17.sp,
                )
            }
        }
    }
    // The count line and Remove all both read the same ID set.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            tr(
                lang,
                "في العرض: " + localDigits(selectedSlideIds(slides).size.toString()) + " صورة",
                "In the show: " + selectedSlideIds(slides).size + " pictures",
            ),
            color = PANEL_DIM,
        )
        // Remembered with context and onFiles as keys; the ID state is read when the click runs,
        // not captured as a value.
        val clear = remember(context, onFiles) {
            { clearAllSlides(context, onFiles, slides) }
        }
        // Disabled while no pictures are in the show.
        TextButton(onClick = clear, enabled = selectedSlideIds(slides).isNotEmpty()) {
            Text(tr(lang, "إزالة الكل", "Remove all"))
        }
    }
    Text(
        tr(
            lang,
            "اضغط على الصور لإضافتها إلى العرض أو إزالتها",
            "Press pictures to add them to the show or take them out",
        ),
        modifier = Modifier.padding(top = 8.dp),
    )
    // No keys are needed: the lambda reads the current ID state on each call.
    val marked = remember { { item: GalleryItem -> selectedSlideIds(slides).contains(item.id) } }
    // Remembered with every captured value as a key, so a change of settings or callback builds a
    // new handler.
    val pick = remember(context, onFiles, scope, settings, onWp) {
        { item: GalleryItem ->
            onSlidePicked(context, onFiles, scope, downloading, slides, settings, onWp, item)
        }
    }
    Gallery(lang, marked, false, pick)
}

/**
 * Reading and writing the states through helpers lets the non-composable click code work on them.
 */
internal fun selectedSlideIds(state: MutableState<Set<Long>>): Set<Long> = state.value
private fun setSelectedSlideIds(state: MutableState<Set<Long>>, ids: Set<Long>) { state.value = ids }

private fun isSlideBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setSlideBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Replaces slideMinutes, keeping the other settings.
private fun chooseSlideOption(
    onSettings: (WallpaperSettings) -> Unit,
    settings: WallpaperSettings,
    value: Int,
) {
    // Only slideMinutes changes; all other fields are copied as they are.
    onSettings(settings.copy(slideMinutes = value))
}

// Deletes every stored slide and clears the selection.
private fun clearAllSlides(
    context: Context,
    onChanged: () -> Unit,
    selected: MutableState<Set<Long>>,
) {
    // Every file WallpaperStore.slides lists is deleted, whether or not its name gave an ID above.
    for (file in WallpaperStore.slides(context)) {
        file.delete()
    }
    setSelectedSlideIds(selected, emptySet())
    onChanged()
}

/**
 * Toggles one gallery picture in or out of the slideshow. Removal is immediate and synchronous;
 * adding downloads the picture in a coroutine.
 */
private fun onSlidePicked(
    context: Context,
    onChanged: () -> Unit,
    scope: CoroutineScope,
    downloading: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    settings: WallpaperSettings,
    onSettings: (WallpaperSettings) -> Unit,
    item: GalleryItem,
) {
    // Any tap while a download runs is ignored, including taps meant to remove a picture.
    if (isSlideBusy(downloading)) return
    // The stored file for a picture depends only on its gallery ID, so adding and removing refer
    // to the same file.
    val file = WallpaperStore.slideFor(context, item.id)
    // Picture already in the show: delete its file and drop its ID.
    if (item.id in selectedSlideIds(selected)) {
        file.delete()
        setSelectedSlideIds(selected, selectedSlideIds(selected) - item.id)
        onChanged()
    } else {
        // The busy flag is raised inside the coroutine, so it goes up when the coroutine starts,
        // not at the moment of the tap.
        scope.launch {
            setSlideBusy(downloading, true)
            // Any exception from the download counts as failure, and the ID is then not added.
            val ok = runCatching { item.download(context, file) }.isSuccess
            setSlideBusy(downloading, false)
            if (ok) setSelectedSlideIds(selected, selectedSlideIds(selected) + item.id)
            // onChanged runs after success and after failure alike.
            onChanged()
        }
    }
}

/**
 * Slide settings and the stored slide list. While slides are on, it shows the mosque's online page
 * as a QR code with its sync state, the local page address, timing options, a preview button, a
 * tile list where tapping a slide expires or deletes it, and ways to add a text or a picture.
 */
@Composable
private fun SlidesSection(
    lang: Lang,
    settings: SlidesSettings,
    onSettings: (SlidesSettings) -> Unit,
    onPreview: () -> Unit,
    mosque: Mosque?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each bump of the store's revision makes `list` below load again.
    val revision by SlideStore.revision.collectAsState()
    val online by OnlineSlides.status.collectAsState()
    // The date is read on each composition and compared with slide expiry dates below.
    val today = Clock.now().toLocalDate()
    // The list is loaded again when the revision or the mosque changes; with no mosque, a null ID
    // is passed.
    val list = remember(revision, mosque?.id) { SlideStore.everything(context, mosque?.id) }
    var checking by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    // Holds the asset ID of a slide waiting for delete confirmation.
    var pendingRemoval by remember { mutableStateOf<String?>(null) }
    var galleryOpen by remember { mutableStateOf(false) }
    var textNotice by remember { mutableStateOf<String?>(null) }
    var slideText by remember { mutableStateOf("") }

    Text(
        tr(
            lang,
            "الشرائح: صور وإعلانات تُعرض على الشاشة كلها بالتناوب مع الساعات، ولا تظهر قرب الأذان ولا بين الأذان والإقامة ولا أثناء الصلاة.",
            "Slides: pictures and announcements shown full screen in turn with the clocks; never near an adhan, between adhan and iqama, or during prayer.",
        ),
        color = PANEL_DIM,
        fontSize = 15.sp,
    )
    CheckRow(
        tr(lang, "عرض الشرائح", "Show slides"),
        settings.on,
    ) { onSettings(settings.copy(on = !settings.on)) }
    // With slides off, nothing below is composed, including the address lookup and the list.
    if (!settings.on) return

    // Online page of the mosque's slides, opened from a phone through the QR code.
    if (mosque != null) {
        // The QR code points at the mosque's online slide page.
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            val url = OnlineSlides.pageUrl(mosque.id)
            // The bitmap is remembered per URL, so it is not rebuilt on each recomposition.
            val qr = remember(url) { qrBitmap(url, 360).asImageBitmap() }
            Image(
                bitmap = qr,
                contentDescription = tr(lang, "رمز صفحة شرائح المسجد", "Mosque slides page code"),
                modifier = Modifier.size(170.dp).clip(RoundedCornerShape(8.dp)),
            )
            Column(
                Modifier.padding(start = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    tr(
                        lang,
                        "شرائح ${mosque.title(lang)} على الموقع",
                        "${mosque.title(lang)}'s slides on the website",
                    ),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    tr(
                        lang,
                        "امسح رمز QR بالهاتف من أي مكان، ثم أدخل الرقم السري للمسجد (من إدارة الموقع) مرة واحدة، وأضف الصور والنصوص أو احذفها. تظهر على كل شاشات المسجد خلال ٥ دقائق.",
                        "Scan the QR code with a phone from anywhere, enter the mosque's secret number (from the site's owner) once, then add or remove pictures and texts. Every screen of the mosque shows them within 5 minutes.",
                    ),
                    fontSize = 15.sp,
                )
                // The online status applies only when it belongs to this mosque; otherwise the
                // NEVER text is shown.
                val stateLine = when (
                    (if (online.mosque == mosque.id) online.state else null) ?: OnlineState.NEVER
                ) {
                    // The check time becomes a local time in the BAHRAIN zone with fractions
                    // dropped, and take(5) keeps "HH:mm", e.g. "14:07:33" gives "14:07".
                    OnlineState.OK -> tr(
                        lang,
                        "من الموقع: ${localDigits(online.count.toString())} شريحة — آخر تحديث ",
                        "From the website: ${online.count} slides — last checked ",
                    ) + localDigits(
                        Instant.ofEpochMilli(online.checkedAt).atZone(BAHRAIN).toLocalTime()
                            .withNano(0).toString().take(5),
                    )
                    OnlineState.NOT_ENABLED -> tr(
                        lang,
                        "\u0644\u0645 \u062a\u064f\u0641\u0639\u064e\u0651\u0644 \u0627\u0644\u0634\u0631\u0627\u0626\u062d \u0644\u0647\u0630\u0627 \u0627\u0644\u0645\u0633\u062c\u062f \u0639\u0644\u0649 \u0627\u0644\u0645\u0648\u0642\u0639 \u0628\u0639\u062f.",
                        "Slides aren't turned on for this mosque on the website yet.",
                    )
                    OnlineState.ERROR -> tr(
                        lang,
                        "تعذّر الاتصال بالموقع؛ تُعرض آخر نسخة محفوظة.",
                        "Couldn't reach the website; the last copy is shown.",
                    )
                    OnlineState.NEVER -> tr(
                        lang,
                        "جارٍ التحقق من الموقع…",
                        "Checking the website…",
                    )
                }
                Text(stateLine, color = PANEL_DIM, fontSize = 14.sp)
                // `checking` disables the button and shows an ellipsis until checkNow returns.
                TextButton(
                    onClick = {
                        checking = true
                        scope.launch {
                            OnlineSlides.checkNow(context, mosque.id)
                            checking = false
                        }
                    },
                    enabled = !checking,
                ) { Text(if (checking) "…" else OnlineSlides.checkNowLabel(lang)) }
            }
        }
    }

    // Page served by the clock over the local Wi-Fi; shown once the local server
    // reports its address (asked up to 20 times, every 500 ms).
    val localPageUrl by produceState<String?>(null, settings.on) {
        // Asks up to 20 times, 500 ms apart, so about 10 seconds, and stops at the first non-null
        // address; if none comes, the line stays hidden. It starts again when settings.on changes.
        repeat(20) {
            value = SlideServer.pageUrl(context)
            if (value != null) return@produceState
            delay(500)
        }
    }
    // substringBefore drops everything from "/?" onward, e.g. "a/?b" becomes "a"; the key is shown
    // separately, and left-to-right marks keep the address and key readable in Arabic.
    localPageUrl?.let { url ->
        Text(
            tr(
                lang,
                "بدون إنترنت: من هاتف على شبكة المسجد افتح ",
                "Without internet: from a phone on the mosque's Wi-Fi, open ",
            ) + "\u200E${url.substringBefore("/?")}" + tr(
                lang,
                " — الرقم السري: ",
                " — secret number: ",
            ) + "\u200E${SlideServer.key(context)}",
            color = PANEL_DIM,
            fontSize = 14.sp,
        )
    }

    Text(
        tr(lang, "مدة عرض الشريحة", "Each slide shows for"),
        modifier = Modifier.padding(top = 8.dp),
    )
    Row(verticalAlignment = Alignment.Top) {
        // Each option only replaces `seconds` in the settings.
        SlidesSettings.SECONDS.forEach { sec ->
            Row(
                Modifier
                    .clickable { onSettings(settings.copy(seconds = sec)) }
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = settings.seconds == sec,
                    onClick = null,
                )
                Text(
                    "${localDigits(sec.toString())} ${tr(lang, "ث", "s")}",
                    fontSize = 17.sp,
                )
            }
        }
    }
    Text(
        tr(lang, "تظهر الساعات بين الشرائح لمدة", "The clocks show between slides for"),
    )
    Row(verticalAlignment = Alignment.Top) {
        // Gaps under a minute show in seconds and longer ones in whole minutes by integer
        // division: e.g. 30 shows as 30 s and 120 as 2 min.
        SlidesSettings.GAPS.forEach { sec ->
            Row(
                Modifier
                    .clickable { onSettings(settings.copy(gapSeconds = sec)) }
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = settings.gapSeconds == sec,
                    onClick = null,
                )
                Text(
                    if (sec < 60) {
                        "${localDigits(sec.toString())} ${tr(lang, "ث", "s")}"
                    } else {
                        "${localDigits((sec / 60).toString())} ${tr(lang, "د", "min")}"
                    },
                    fontSize = 17.sp,
                )
            }
        }
    }

    // Toggles random order on a copy of the settings.
    CheckRow(
        tr(lang, "ترتيب عشوائي", "Random order"),
        settings.random,
    ) { onSettings(settings.copy(random = !settings.random)) }

    // Preview is enabled only if at least one stored slide is active today.
    TextButton(
        onClick = onPreview,
        enabled = list.any { it.activeOn(today) },
    ) {
        Text(
            tr(lang, "▶ اعرض الشرائح الآن للتجربة", "▶ Show the slides now"),
            fontSize = 17.sp,
        )
    }

    Text(
        tr(
            lang,
            "الشرائح (${localDigits(list.size.toString())}) — اضغط على شريحة لحذفها",
            "Slides (${list.size}) — press one to remove it",
        ),
        modifier = Modifier.padding(top = 12.dp),
    )
    // The message of the last tap on a slide.
    status?.let { Text(it, color = PANEL_ACCENT, fontSize = 15.sp) }
    // A confirmation row appears only after a second tap on a slide that already has an expiry
    // date.
    pendingRemoval?.let { id ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr(lang, "حذف هذه الشريحة؟", "Remove this slide?"),
                fontWeight = FontWeight.Bold,
            )
            // Confirming deletes through the store, whose revision change reloads the list, and
            // clears the pending removal.
            TextButton(onClick = { SlideStore.delete(context, id); pendingRemoval = null }) {
                Text(
                    tr(lang, "حذف", "Remove"),
                    color = Color(0xFFB3261E),
                )
            }
            TextButton(onClick = { pendingRemoval = null }) {
                Text(
                    tr(lang, "إلغاء", "Cancel"),
                )
            }
        }
    }
    // An empty list shows a hint instead of the grid.
    if (list.isEmpty()) {
        Text(
            tr(
                lang,
                "لا توجد شرائح بعد. أضفها من الهاتف بمسح الرمز، أو من الأسفل.",
                "No slides yet. Add them from a phone with the code, or below.",
            ),
            color = PANEL_DIM,
        )
    } else {
        // One tile per slide, in the order the store returns them.
        TileGrid(list.size, 150.dp) { index ->
            val slide = list[index]
            // The thumbnail is loaded once per slide ID, during composition; a null thumbnail
            // falls back to the slide's text.
            val thumb = remember(slide.id) { SlideStore.thumbnail(context, slide) }
            // A slide whose expiry date is today is marked as going away tomorrow.
            val expiring = slide.expiresOn == today
            Column(
                Modifier
                    .clickable {
                        // Removal takes two steps. The first tap on an unmarked slide sets its
                        // expiry to today. A tap on a slide that already has an expiry asks for
                        // confirmation before deleting. Online slides are removed on the website.
                        if (slide.online) {
                            // Online slides cannot be removed here; only a note is shown.
                            status = onlineSlideNote(lang)
                        } else if (slide.expiresOn == null) {
                            // First tap on a slide with no expiry date: it expires today.
                            SlideStore.setExpiresOn(context, slide, today)
                            status = tr(
                                lang,
                                "«${slide.label}» ستحذف تلقائياً يوم غد.",
                                "“${slide.label}” will be removed automatically from tomorrow.",
                            )
                        } else {
                            // Any tap on a slide that already has an expiry date asks for
                            // confirmation before deleting.
                            pendingRemoval = slide.assetId
                        }
                    }
                    .padding(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Expired slides are drawn at 45% opacity.
                if (thumb != null) {
                    Image(
                        thumb,
                        null,
                        modifier = Modifier
                            .height(84.dp)
                            .then(
                                if (slide.expired(today))
                                    Modifier.alpha(0.45f) else Modifier,
                            ),
                    )
                } else {
                    // Text slides show up to three lines of their text, or an ellipsis.
                    Text(
                        slide.text ?: "…",
                        color = PANEL_DIM,
                        fontSize = 15.sp,
                        maxLines = 3,
                        modifier = Modifier.height(84.dp),
                    )
                }
                // The slide's date window, labelled as its end.
                Text(
                    "${tr(lang, "ينتهي: ", "Ends: ")}${slide.window(lang)}",
                    fontSize = 14.sp,
                    maxLines = 1,
                )
                // The hint under each tile follows the same two steps as the click handler.
                Text(
                    when {
                        expiring -> tr(lang, "ستحذف غداً", "Removed tomorrow")
                        slide.expiresOn != null -> tr(lang, "اضغط للحذف نهائياً", "Tap again to delete for good")
                        else -> ""
                    },
                    color = if (expiring) Color(0xFFFF6464) else PANEL_DIM,
                    fontSize = 14.sp,
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // Announcement text typed on the clock itself.
    Text(
        tr(lang, "إضافة نص من هنا", "Add a text here"),
        modifier = Modifier.padding(top = 12.dp),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The text box is kept local to this section; nothing is saved until Add.
        EditableText(
            tr(lang, "نص الشريحة", "Slide text"),
            slideText,
            false,
            { slideText = it },
            Modifier.weight(1f),
        )
        // A successful add clears the box and the notice; a failure keeps the text and shows the
        // exception message.
        TextButton(
            onClick = {
                runCatching { SlideStore.addText(context, slideText) }
                    .onSuccess { slideText = ""; textNotice = null }
                    .onFailure { textNotice = it.message }
            },
            enabled = slideText.isNotBlank(),
        ) {
            Text(
                tr(lang, "إضافة", "Add"),
                fontSize = 17.sp,
            )
        }
    }
    textNotice?.let { Text(it, color = PANEL_ACCENT, fontSize = 15.sp) }

    // Pictures picked from the device or a USB stick.
    TextButton(onClick = { galleryOpen = !galleryOpen }) {
        Text(
            tr(lang, "إضافة صورة من صور الجهاز أو ذاكرة USB", "Add a picture from the device or a USB stick"),
            fontSize = 17.sp,
        )
    }
    // The gallery stays open after picks, so several pictures can be added one after another.
    if (galleryOpen) {
        Gallery(lang, { false }) { item ->
            scope.launch {
                // Each pick becomes a new picture slide. Failures only set the notice and leave the
                // gallery open.
                runCatching { checkNotNull(SlideStore.addFromUri(context, item.uri)) { "Couldn't read ${item.uri}" } }
                    .onSuccess { textNotice = null }
                    .onFailure { textNotice = it.message }
            }
        }
    }
}

// Lists the device's pictures or videos as tiles and lets the user pick one.
// Asks for the read permission first when it has not been granted yet.
@Composable
internal fun Gallery(
    lang: Lang,
    selected: (GalleryItem) -> Boolean,
    videos: Boolean = false,
    onPick: (GalleryItem) -> Unit,
) {
    // Shows a button that asks for the read permission, then the device's images or videos as a
    // grid of tiles. `selected` decides which tiles get the check mark, and each tap calls onPick.
    val context = LocalContext.current
    // Below Android 13 one storage permission covers both kinds; from Android 13 onward images and
    // videos have separate permissions.
    val permission = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ->
            Manifest.permission.READ_EXTERNAL_STORAGE
        videos -> Manifest.permission.READ_MEDIA_VIDEO
        else   -> Manifest.permission.READ_MEDIA_IMAGES
    }
    // Checked once on first composition and then updated only by the request result.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // A denial leaves `granted` false, so the button stays and can ask again.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted = it }

    // Without the permission only the button is shown and nothing is listed.
    if (!granted) {
        TextButton(onClick = { launcher.launch(permission) }) {
            Text(
                tr(
                    lang,
                    if (videos) "عرض فيديوهات الجهاز" else "عرض صور الجهاز",
                    if (videos) "Show the device's videos" else "Show the device's pictures",
                ),
                fontSize = 17.sp,
            )
        }
        return
    }

    // Listed once per `videos` value; null until the listing finishes.
    val items by produceState<List<GalleryItem>?>(null, videos) {
        value = listGallery(context, videos = videos)
    }
    val list = items
    // Null means still loading, and an empty list means the device has none of that kind.
    if (list == null) {
        Text(tr(lang, "جارٍ التحميل…", "Loading…"), color = PANEL_DIM)
    } else if (list.isEmpty()) {
        Text(
            if (videos) tr(lang, "لا توجد فيديوهات على الجهاز.", "No videos on this device.")
            else tr(lang, "لا توجد صور على الجهاز.", "No pictures on this device."),
            color = PANEL_DIM,
        )
    } else {
        // Tiles of 150 by 100 dp with the thumbnails cropped to fill them.
        TileGrid(list.size, 150.dp) { i ->
            val item = list[i]
            Tile(
                150.dp,
                100.dp,
                selected(item),
                { onPick(item) },
            ) {
                // Each thumbnail loads on its own, keyed by the item's ID; the tile stays black
                // until it arrives.
                val thumb by produceState<ImageBitmap?>(null, item.id) {
                    loadGalleryThumb(context, item, videos)
                }
                thumb?.let {
                    Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                // Video tiles get a play mark over the thumbnail.
                if (videos) {
                    Text(
                        "▶",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                        fontSize = 26.sp,
                    )
                }
            }
        }
    }
}

// Decode a theme thumbnail off the main thread; nothing is shown until it is loaded.
@Composable
private fun ThemeThumb(res: Int) {
    // The theme resource's thumbnail is decoded on Dispatchers.IO and loaded again only when `res`
    // changes.
    val context = LocalContext.current
    val bitmap by produceState<ImageBitmap?>(initialValue = null, res) {
        value = withContext(Dispatchers.IO) { themeThumbImage(context, res) }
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
    // The grid is measured against the full width available.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val gap = 10.dp
        // Columns are however many cells plus gaps fit, with at least two: e.g. 500 dp wide with
        // 150 dp cells gives (500 + 10) / (150 + 10) = 3.18, so 3, and 300 dp gives 1.9, raised to
        // 2. The width is increased by one gap because the last cell has no gap after it.
        val cols = maxOf(2, ((maxWidth + gap) / (cell + gap)).toInt())
        // Indices are chunked into rows of `cols`, so the last row may be shorter.
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            (0 until count).chunked(cols).forEach { rowIndices ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    rowIndices.forEach { i -> content(i) }
                }
            }
        }
    }
}

/**
 * A fixed-size clickable tile on black. Focus in keyboard mode draws a 4 dp accent border,
 * selection a 3 dp text-colored one, and otherwise a faint 1 dp line. Selected tiles also get a
 * check mark in the top end corner.
 */
@Composable internal fun Tile(width: Dp, height: Dp, selected: Boolean, onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    val src = remember { MutableInteractionSource() }
    // Tracks whether this tile itself holds focus.
    val focused by src.collectIsFocusedAsState()
    val s = RoundedCornerShape(10.dp)
    // The check mark is drawn after the content, so it stays above the thumbnail.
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
 * Unwraps ContextWrapper layers until it reaches an Activity; a context with no activity under it
 * gives null.
 */
private fun Context.activity(): android.app.Activity? = when (this) {
    is android.app.Activity -> this
    is android.content.ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * Backup of all settings: saves to Downloads, restores from the saved file or from a picked
 * document, and restarts the activity after a successful restore so everything reloads from the
 * new preferences. File work runs on Dispatchers.IO; results are handled on Main.
 */
@Composable
private fun BackupSection(lang: Lang, preferences: SharedPreferences) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The last save or restore message, shown under the buttons.
    val backupState = remember { mutableStateOf<String?>(null) }

    // Applies a backup's JSON text and restarts the activity on success;
    // otherwise shows why nothing was imported.
    val performImport: (String?) -> Unit = remember(lang, preferences, context) {
        { json ->
            when {
                // Null means no file, a failed read, or a cancelled picker; all of them show the
                // not-found message.
                json == null -> backupState.value = tr(
                    lang, "لم يُعثر على ملف PrayerClocks-settings.json.",
                    "No PrayerClocks-settings.json found.",
                )
                // fromJson reports whether it applied the backup; after true, recreating the
                // activity makes every screen read the new preferences.
                SettingsBackup.fromJson(preferences, json) -> {
                    context.activity()?.recreate()
                }
                else -> backupState.value = tr(
                    lang, "الملف ليس نسخة إعدادات صالحة.",
                    "That file isn't a settings backup.",
                )
            }
        }
    }

    // Saving runs on IO and the message is set back on Main; any exception thrown by the save
    // shows the failure text.
    val saveToDownloadsNow = remember(scope, context, preferences, lang) {
        {
            scope.launch(Dispatchers.IO) {
                val result = runCatching {
                    // On success the file name returned is shown in the message.
                    SettingsBackup.saveToDownloads(context, preferences)
                }
                withContext(Dispatchers.Main) {
                    backupState.value = result.fold(
                        onSuccess = { name ->
                            tr(
                                lang, "✔ تم الحفظ في التنزيلات: $name",
                                "✔ Saved to Downloads: $name",
                            )
                        },
                        onFailure = {
                            tr(
                                lang, "✘ تعذّر الحفظ في التنزيلات.",
                                "✘ Couldn't save to Downloads.",
                            )
                        },
                    )
                }
            }
        }
    }

    // WRITE_EXTERNAL_STORAGE is only requested on Android 9 and below;
    // on newer versions the export proceeds with no permission prompt.
    val downloadsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) saveToDownloadsNow()
    }

    // Only Android 9 and below may need the write permission; if it is missing, the save starts
    // only after the user grants it.
    val saveToDownloads: () -> Unit = {
        val isLegacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        if (isLegacyStorage && ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            downloadsPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            saveToDownloadsNow()
        }
    }

    // The picked document is read as text on IO; a cancelled pick gives a null Uri.
    val openDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        scope.launch(Dispatchers.IO) {
            // A stream that cannot be opened or read yields null through runCatching and the
            // null-safe calls.
            val raw = uri?.let { chosen ->
                runCatching {
                    context.contentResolver.openInputStream(chosen)
                        ?.bufferedReader()
                        ?.use { it.readText() }
                }.getOrNull()
            }
            // The result goes back to Main, where the import and the activity restart happen.
            withContext(Dispatchers.Main) { performImport(raw) }
        }
    }

    Text(
        text = tr(
            lang,
            "يحفظ كل الإعدادات (المسجد، الإقامة، الإعلانات، الخلفية…) في ملف واحد، لنقلها إلى شاشة أخرى. صور الخلفية الخاصة لا تُحفظ فيه.",
            "Saves every setting (mosque, iqama, notices, background…) in one file, to copy to another screen. Your own background pictures aren't in it.",
        ),
        color = PANEL_DIM, fontSize = 16.sp,
    )
    // The button runs the permission check first, then the save.
    TextButton(onClick = saveToDownloads, modifier = Modifier.padding(top = 8.dp)) {
        Text(
            tr(lang, "💾  حفظ الإعدادات في التنزيلات", "💾  Save settings to Download"),
            fontSize = 18.sp,
        )
    }
    // Restores from the saved backup without asking the user for a file.
    TextButton(onClick = {
        scope.launch(Dispatchers.IO) {
            // No backup found, or a failed read, both give null and the "not found" message.
            val raw = runCatching {
                SettingsBackup.read(context)
            }.getOrNull()
            withContext(Dispatchers.Main) { performImport(raw) }
        }
    }) {
        Text(
            tr(
                lang, "↺  استرجاع الإعدادات المحفوظة", "↺  Restore saved settings",
            ),
            fontSize = 18.sp,
        )
    }

    // Hide the file-picker option when no activity handles OPEN_DOCUMENT.
    val canOpenDocuments = remember {
        // Probes once whether any activity can open documents of any type; the result is
        // remembered.
        val probe = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        probe.resolveActivity(context.packageManager) != null
    }
    // Without such an activity the file-picker button is not shown.
    if (canOpenDocuments) {
        TextButton(onClick = {
            runCatching {
                // runCatching keeps a failed launch from crashing the panel.
                openDocumentLauncher.launch(
                    arrayOf("application/json", "text/plain", "*/*"),
                )
            }
        }) {
            Text(
                tr(
                    lang, "📂  اختيار ملف نسخة احتياطية…", "📂  Choose a backup file…",
                ),
                fontSize = 18.sp,
            )
        }
    }

    // The message stays until another action replaces it.
    backupState.value?.let {
        Text(it, color = PANEL_ACCENT, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
    }
}

/**
 * Shows the app's version name and the Android release and SDK level under a section title.
 */
@Composable
private fun AboutSection(lang: Lang) {
    // The `!!` throws if SECTION_TEXTS has no entry for this language.
    val t = SECTION_TEXTS[lang]!!
    val appVersionName = BuildConfig.VERSION_NAME
    // A null release is shown as a dash.
    val androidRelease = Build.VERSION.RELEASE ?: "—"
    val sdkInt = Build.VERSION.SDK_INT

    Column(Modifier.fillMaxSize()) {
        SectionTitle(t.titleAbout, padding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp))
        Column(Modifier.padding(horizontal = 16.dp, vertical = 0.dp)) {
            Text("App version: $appVersionName")
            Text("Android OS: $androidRelease (SDK $sdkInt)")
        }
    }
}

/* ── Reusable scaffolds ─────────────────────────────────────────────── */

@Composable
fun EditBox(
    value: String,
    onValue: (String) -> Unit,
    modifier: Modifier,
    keyboardType: KeyboardType?
) {
    // Holds the text together with the cursor, so typing keeps the cursor where the user put it.
    var tf by remember { mutableStateOf(TextFieldValue(value)) }
    // When the outside value changes to something other than the box's text, the text is replaced
    // and the cursor moves to the end; echoes of the user's own typing match and are left alone.
    LaunchedEffect(value) {
        if (tf.text != value) tf = tf.copy(text = value, selection = TextRange(value.length))
    }
    // The requester is attached to the field but never requested here.
    val focus = remember { FocusRequester() }
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Focus turns the field blue with a light blue outline; unfocused it is dark grey.
    val bg = if (focused) Color(0xFF1565C0) else Color(0xFF232323)
    val stroke = if (focused) Color(0xFF90CAF9) else Color(0xFF3E3E3E)
    // Indicator lines are transparent in every state, so only the custom border shows.
    val tfColors = TextFieldDefaults.colors(
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        errorIndicatorColor = Color.Transparent,
        cursorColor = Color.White,
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White
    )
    // Each edit updates the local value first and then reports only the text to onValue.
    OutlinedTextField(
        value = tf,
        onValueChange = { tf = it; onValue(it.text) },
        modifier = modifier.padding(horizontal = 8.dp, vertical = 6.dp).clip(RoundedCornerShape(10.dp))
            .background(bg).border(1.dp, stroke, RoundedCornerShape(10.dp)).focusRequester(focus)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        singleLine = true,
        interactionSource = interaction,
        keyboardOptions = when (keyboardType) {
            // Numbers get the numeric keyboard and dates the text keyboard, both with a Done
            // action; a null type uses the default options.
            KeyboardType.NUMBER -> KeyboardOptions(keyboardType = TextKeyboardType.Number, imeAction = ImeAction.Done)
            KeyboardType.DATE -> KeyboardOptions(keyboardType = TextKeyboardType.Text, imeAction = ImeAction.Done) // no "DATE" in Compose; use TEXT
            else -> KeyboardOptions.Default
        },
        textStyle = LocalTextStyle.current.copy(fontSize = 18.sp),
        colors = tfColors
    )
}

/**
 * A full-width dark title bar followed by a 12 dp spacer, so the content below keeps a fixed gap
 * from it.
 */
@Composable
private fun SectionTitle(title: String, padding: PaddingValues = PaddingValues(0.dp)) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF263238), shape = RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(text = title, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
    // The spacer comes after the Box, so it lands in whatever column calls SectionTitle.
    Spacer(Modifier.height(12.dp))
}
