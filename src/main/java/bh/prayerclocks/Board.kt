/*
 * Builds the whole board in Compose. PrayerClocksApp reads the settings, ticks a clock once a
 * second, and from the date and time derives the day's prayer times, the status and which screen
 * to show. It also launches effects for alerts, widget and alarm refresh, time sync, online slide
 * sync, wallpaper rotation and slide turns. One BoardState snapshot feeds either the dial board or
 * the tile board, or a takeover screen replaces them, and slides, the settings panel, the mosque
 * picker, mosque info and the text editor are layered on top. Key presses and touches are counted
 * into int states that one effect turns into pausing the saver or opening the panel.
 */
package bh.prayerclocks

import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** The app: the board under its wallpaper, the takeover screens, slides, and the settings
 *  panel with the mosque picker and info over them. */
@Composable
fun PrayerClocksApp() {
    val context = LocalContext.current
    // Remembered with no keys, so the same AppSettings instance backs every recomposition, and
    // every read below goes through it.
    val s = remember { AppSettings(settings(context)) }
    val lang = if (s.lang.value == "en") Lang.EN else Lang.AR
    val font = ArabicFont.of(s.arabicFont.value)
    val face = ClockFace.of(s.clockFace.value)
    // The lookup reruns only when the stored id changes. The result may be null, so every later
    // use goes through mosque?.
    val mosque = remember(s.mosqueId.value) { Mosques.byId(context, s.mosqueId.value) }
    // A global written on every composition, before any of the text below is built, so the board's
    // numerals follow the current setting.
    Digits.indic = s.indicDigits.value

    // The clock ticks on each second; the day's times follow the date.
    var now by remember { mutableStateOf(Clock.now()) }
    // Starts once for the composition's lifetime and keeps `now` moving. Each new value recomposes
    // everything that depends on it.
    LaunchedEffect(Unit) {
        while (true) {
            // Waits until the next whole second: now.nano / 1_000_000 is 0..999 ms, so at
            // 12:00:05.300 the wait is 700 ms. Ticks land near second boundaries instead of
            // drifting by the work done each loop.
            delay(1000L - now.nano / 1_000_000)
            now = Clock.now()
        }
    }
    val today = now.toLocalDate()
    // The day's times are rebuilt only when the date or the iqama or extras settings change, not
    // on every one-second tick.
    val day = remember(today, s.iqama.value, s.extras.value) { prayerDay(s.prefs, today) }
    val tomorrow = remember(today, s.iqama.value, s.extras.value) { prayerDay(s.prefs, today.plusDays(1)) }
    // Yesterday comes straight from PrayerTimes.calculate and not from prayerDay, so it keys on
    // the date alone. It only feeds ghurubi and the night times.
    val yesterday = remember(today) { today.minusDays(1).let { PrayerTimes.calculate(it.year, it.monthValue, it.dayOfMonth) } }
    // A global set on each composition from today's PrayerDay, so other code reading Jumuah.today
    // sees the current date.
    Jumuah.today = day.jumuah
    val nowSeconds = now.toLocalTime().toSecondOfDay()
    // Tomorrow's first adhan is passed so that after the last prayer of the day the status can
    // count down to the next Fajr.
    val status = currentStatus(day.adhans, day.iqamas, nowSeconds, tomorrow.adhans[0])

    // Alerts as the status crosses an adhan or iqama; the widget and alarm follow each change.
    val last = remember { arrayOfNulls<Status>(1) }
    SideEffect {
        val prev = last[0]
        last[0] = status
        // The first composition only records the status. An equal status does nothing, so each
        // crossing is handled once.
        if (prev == null || prev == status) return@SideEffect
        val alert = alertFor(prev, status, day.adhans, day.iqamas, nowSeconds)
        // The alert is for prev.index, the prayer whose adhan or iqama was just crossed. It sounds
        // only when sound is on.
        if (alert != null && s.sound.value) AdhanPlayer.playAlert(context, alert, prev.index)
        // The status can change every second as its countdown moves, so the refresh is limited to
        // a change of prayer or phase.
        if (prev.index != status.index || prev.phase != status.phase) refreshWidgetAndAlarm(context)
    }
    // Also refreshes whenever a setting that the widget or alarm depends on changes; each key
    // change restarts the effect.
    LaunchedEffect(lang, s.iqama.value, s.extras.value, s.sound.value, s.indicDigits.value) { refreshWidgetAndAlarm(context) }
    LaunchedEffect(s.timeSync.value) { runTimeSync(s.timeSync.value) }
    // Runs once at start and again whenever the date rolls over.
    LaunchedEffect(today) { cleanUpSlides(context, today) }
    // The loop restarts when the mosque or the slides switch changes, and ends when there is no
    // mosque or slides are off. It syncs at once, then every SYNC_MINUTES.
    LaunchedEffect(mosque?.id, s.slides.value.on) {
        while (mosque != null && s.slides.value.on) {
            OnlineSlides.sync(context, mosque.id)
            delay(OnlineSlides.SYNC_MINUTES * 60_000)
        }
    }

    // A key press pauses the saver or, on the board, opens the panel; a touch or pointer move pauses
    // the saver, and a tap on the board opens the panel.
    val panel = remember { mutableStateOf(false) }
    // The holder itself is kept in `panel` because closePanel takes the MutableState, not the
    // Boolean.
    var panelOpen by panel
    var pickerOpen by remember { mutableStateOf(false) }
    var infoOpen by remember { mutableStateOf(false) }
    val showFocus = remember { mutableStateOf(false) }
    // True while any overlay is open. The key handler, the slide logic and the board's focus all
    // read it.
    showFocus.value = panelOpen || pickerOpen || infoOpen
    val keyPresses = remember { mutableIntStateOf(0) }
    val touches = remember { mutableIntStateOf(0) }
    // 0 means never paused, so the saver check below passes from the start.
    var saverPausedAt by remember { mutableLongStateOf(0L) }
    val extras = s.extras.value
    // Azkar minutes become 0 when azkar is off. The saver counts only when it is enabled and
    // SAVER_PAUSE_MINUTES have passed since the last pause.
    val options = ScreenOptions(
        showPraying = s.showPraying.value, showAdhanIqama = s.showAdhanIqama.value, jumuah = day.jumuah,
        azkarMinutes = if (extras.azkar) extras.azkarMinutes else 0,
        saver = extras.saver && System.currentTimeMillis() - saverPausedAt >= SAVER_PAUSE_MINUTES * 60_000L,
    )
    // The last argument is the start of Duha: sunrise plus DUHA_AFTER_SUNRISE minutes.
    val screen = prayerScreenFor(day.adhans, day.iqamas, s.prayerMinutes.value, status, nowSeconds, options,
        day.times.shorooq + DUHA_AFTER_SUNRISE)
    // Restarts whenever either counter changes. A zero sum means no input has arrived yet.
    LaunchedEffect(keyPresses.intValue, touches.intValue) {
        if (keyPresses.intValue + touches.intValue == 0) return@LaunchedEffect
        // On the saver, any input stamps the pause time, which drops the saver from options on the
        // next tick. Elsewhere, only a key opens the panel, and only when no overlay already has
        // focus.
        if (screen == PrayerScreen.Saver) saverPausedAt = System.currentTimeMillis()
        else if (keyPresses.intValue > 0 && !showFocus.value) panelOpen = true
        // Touches are never reset, but keyPresses is. Resetting it restarts this effect once more,
        // and with keyPresses at 0 that run can only re-stamp the saver pause.
        keyPresses.intValue = 0
    }

    // Wallpaper: a new slideshow picture every slideMinutes; files changed in the panel bump the version.
    val wp = s.wallpaper.value
    var wallpaperVersion by remember { mutableIntStateOf(0) }
    var wallpaperSlide by remember { mutableIntStateOf(0) }
    // Each step of wallpaperSlide changes a key of `target`, which picks the next picture.
    // Changing the mode or interval restarts the timer.
    LaunchedEffect(wp.mode, wp.slideMinutes) {
        while (wp.mode == WallpaperMode.SLIDESHOW) {
            delay(wp.slideMinutes * 60_000L)
            wallpaperSlide++
        }
    }
    // Reads as (device not portrait) == (even number of turns). A landscape device with 0 turns
    // gives true, and a portrait device turned once gives false == false, also true, because the
    // rotated content is wide.
    val landscape = LocalConfiguration.current.orientation != Configuration.ORIENTATION_PORTRAIT == (s.rotation.value % 2 == 0)
    // Recomputed only when one of these inputs changes, not each second.
    val target = remember(wp, s.theme.value, landscape, wallpaperSlide, wallpaperVersion) {
        wallpaperTarget(context, wp, s.theme.value, landscape, wallpaperSlide, wallpaperVersion)
    }

    // Slides in turns at quiet times: `seconds` each, with the clocks `gapSeconds` between turns.
    val slides = s.slides.value
    val revision by SlideStore.revision.collectAsState()
    var slide by remember { mutableStateOf<Slide?>(null) }
    var preview by remember { mutableIntStateOf(0) }
    // Slides never cover an open panel, picker or info screen.
    val mayShow = slidesMayShow(screen, status) && !showFocus.value
    // Any key change cancels the running turn mid-delay. The code after it then clears the slide
    // before starting over.
    LaunchedEffect(slides, mayShow, revision, preview, mosque?.id) {
        // A fresh SlideTurns on each restart, so its order starts over after any change.
        val turns = SlideTurns(slides.random)
        // Preview shows every active slide once for slides.seconds each. Setting preview back to 0
        // changes a key, so the effect restarts into the normal loop.
        if (preview > 0) {
            for (one in SlideStore.active(context, today, mosque?.id)) {
                slide = one
                delay(slides.seconds * 1000L)
            }
            preview = 0
        }
        slide = null
        // Each turn waits gapSeconds with the clocks showing, then reloads the active slides for
        // the current date, so slides that expire or start are picked up.
        while (slides.on && mayShow) {
            delay(slides.gapSeconds * 1000L)
            val list = SlideStore.active(context, Clock.now().toLocalDate(), mosque?.id)
            // With pages 3 and 2 active slides, 2 are shown. With no active slides the loop still
            // runs once, and getOrNull yields null for an index that is out of range.
            repeat(slides.pages.coerceIn(1, maxOf(1, list.size))) {
                slide = list.getOrNull(turns.next(list.size))
                delay(slides.seconds * 1000L)
            }
            slide = null
        }
    }

    val hijri = hijriFor(today, s.hijriAdjust.value)
    // Null when ghurubi is off; BoardState treats null as plain clock time throughout.
    val ghurubi = if (s.ghurubi.value) Ghurubi.of(day.times, yesterday) else null
    // A single editor state, shared through LocalTextEditor with the TextEditorDialog composed at
    // the bottom.
    val editor = remember { TextEditorState() }
    // The panel's string resources follow the app's language, not the device's.
    val resources = remember(lang) {
        // Works on a copy of the configuration, so the context's own configuration is left
        // unchanged. The locale is "ar" or "en" from the Lang name.
        context.createConfigurationContext(Configuration(context.resources.configuration).apply {
            setLocale(Locale(lang.name.lowercase()))
        }).resources
    }
    MaterialTheme(darkColorScheme(primary = PANEL_ACCENT, surface = PANEL, onSurface = PANEL_TEXT)) {
        // The Arabic font is provided only in Arabic. BoardText treats a null font as English and
        // then applies bold itself.
        CompositionLocalProvider(
            LocalArabicFont provides if (lang == Lang.AR) font.family else null,
            LocalTextEditor provides editor,
            LocalResources provides resources,
            LocalLayoutDirection provides if (lang == Lang.AR) LayoutDirection.Rtl else LayoutDirection.Ltr,
        ) {
            // Pointer activity from the D-pad pointer counts as a touch, so it also pauses the
            // saver.
            TvPointerHost(
                // Without a touchscreen the D-pad drives an arrow pointer.
                enabled = !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN),
                quarterTurns = s.rotation.value,
                onActivity = { touches.intValue++ },
            ) {
                // The board holds the focus while nothing else does, so the remote's keys reach it.
                val boardFocus = remember { FocusRequester() }
                // Whenever the overlays close, focus returns to the board. requestFocus throws if
                // the requester is not attached yet, hence runCatching.
                LaunchedEffect(showFocus.value) { if (!showFocus.value) runCatching { boardFocus.requestFocus() } }
                // focusRequester comes before focusable so that it targets this node. quarterTurns
                // comes last and rotates everything inside, including all overlays.
                Box(
                    Modifier.fillMaxSize()
                        .focusRequester(boardFocus)
                        .focusable()
                        .onPreviewKeyEvent(KeyPressFocusHandler(showFocus, keyPresses))
                        .pointerInput(Unit, PressCounter(touches))
                        .quarterTurns(s.rotation.value),
                ) {
                    // A tap that reaches the wallpaper opens the panel.
                    WallpaperBackground(target, wp.dim, slow = wp.mode == WallpaperMode.SLIDESHOW,
                        Modifier.pointerInput(Unit, dismissOnTap { panelOpen = true }))
                    // The current minute of the day selects which night the times describe.
                    // ClassicBoard reads night[0] as midnight and night[1] as the start of the
                    // last third.
                    val night = nightTimes(nowSeconds / 60, yesterday, day.times, tomorrow.times)
                    // Rebuilt on every tick, so both board styles always draw from one consistent
                    // second.
                    val board = BoardState(lang, now, day, status, ghurubi, hijri, face, s, mosque, night)
                    when (screen) {
                        PrayerScreen.Normal -> if (s.style.value == "classic") ClassicBoard(board) else ClocksBoard(board)
                        is PrayerScreen.Adhan -> AdhanScreen(lang, screen)
                        is PrayerScreen.IqamaSoon ->
                            IqamaSoonScreen(lang, screen, (day.iqamas[screen.index] - day.adhans[screen.index]) * 60)
                        is PrayerScreen.Praying -> PrayingScreen(lang)
                        is PrayerScreen.Azkar -> AzkarScreen(lang, screen, rememberAzkar(screen.index), board.time12())
                        is PrayerScreen.Khutbah -> KhutbahScreen(lang, board.time12())
                        // The saver shows the clock and the time left until the prayer at
                        // status.index, in hours and minutes.
                        PrayerScreen.Saver -> SaverScreen(lang, board.time12(), today,
                            Texts.nextPrayerIn(lang, PRAYERS[status.index], formatHoursMinutes(status.untilSeconds)),
                            nowSeconds / 60)
                    }
                    SlideOverlay(slide)
                    // Arguments are positional, so their order must match SettingsPanel's
                    // parameter list. The preview callback closes the panel and bumps preview,
                    // which restarts the slide effect in preview mode.
                    if (panelOpen) SettingsPanel(
                        lang, s.title.value, s.title.set, s.rotation.value, s.rotation.set, s.hijriAdjust.value, font, face,
                        { s.clockFace.set(it.key) }, { s.lang.set(if (it == Lang.EN) "en" else "ar") }, s.hijriAdjust.set,
                        { s.arabicFont.set(it.name) }, s.iqama.value, s::setIqama, s.showAdhanIqama.value, s.showAdhanIqama.set,
                        s.showPraying.value, s.showPraying.set, s.prayerMinutes.value,
                        { i, m -> s.prayerMinutes.set(s.prayerMinutes.value.toMutableList().also { it[i] = m }) },
                        s.style.value == "classic", { s.style.set(if (it) "classic" else "clocks") },
                        s.indicDigits.value, s.indicDigits.set, s.ticker.value, s.ticker.set, s.notices.value, s.notices.set,
                        s.showVerses.value, s.showVerses.set, s.verses.value, s.verses.set, mosque, { pickerOpen = true },
                        pickerOpen, s.showPicture.value, s.showPicture.set, s.ghurubi.value, s.ghurubi.set,
                        s.autoStart.value, s.autoStart.set, extras, s.extras.set, day.times.dhuhr,
                        s.weather.value, s.weather.set, s.timeSync.value, s.timeSync.set, s.sound.value, s.sound.set,
                        remember { BeeperPlayReference(Beeper(context)) }, wp, s.wallpaper.set, s.theme.value, s.theme.set,
                        { wallpaperVersion++ }, s.prefs, s.deviceInfo.value, s.deviceInfo.set, slides, s.slides.set,
                        { panelOpen = false; preview++ }, { closePanel(panel) },
                    )
                    // A pick stores the mosque and moves straight to its info. Going back from the
                    // info reopens the picker.
                    if (pickerOpen) MosquePicker(lang, mosque?.id, { m ->
                        pickMosque(s, m, lang)
                        pickerOpen = false
                        infoOpen = true
                    }, { pickerOpen = false })
                    // The info screen also needs the looked-up mosque, so it stays hidden while
                    // the stored id finds none.
                    if (infoOpen && mosque != null) MosqueInfo(lang, mosque, { infoOpen = false; pickerOpen = true }, { infoOpen = false })
                    TextEditorDialog(lang, editor)
                }
            }
        }
    }
}

/** Stores a picked mosque: its id, title and iqama settings. */
private fun pickMosque(s: AppSettings, m: Mosque, lang: Lang) {
    // Stores the id first, then the mosque's title in the current language. Iqama settings are
    // applied per prayer index only when the mosque has them; otherwise the previous ones stay.
    s.mosqueId.set(m.id)
    s.title.set(m.title(lang))
    m.iqamaSettings()?.forEachIndexed { i, setting -> s.setIqama(i, setting) }
}

/** The bundled azkar (assets/azkar, pages between blank lines) for prayer [index]. */
@Composable
private fun rememberAzkar(index: Int): List<Pair<AzkarSet, List<String>>> {
    val context = LocalContext.current
    return remember(index) {
        // Each call reads a whole asset file. Thanks to the remember, the three files are read
        // once per prayer index, and a missing asset throws.
        fun pages(name: String) = azkarPages(context.assets.open("azkar/$name.txt").bufferedReader().use { it.readText() })
        azkarFor(index, pages("after"), pages("morning"), pages("evening"))
    }
}

/** Turns the content by quarter turns, swapping width and height for an odd number of them. */
private fun Modifier.quarterTurns(turns: Int): Modifier = if (turns % 4 == 0) this else layout { m, c ->
    val odd = turns % 2 != 0
    // For odd turns the child gets swapped constraints, so a 1920×1080 box measures it up to 1080
    // wide and 1920 tall. The reported size is swapped back, and the child is centred, (1920 −
    // 1080) / 2 = 420 px in, then rotated about its own centre.
    val p = m.measure(if (odd) Constraints(c.minHeight, c.maxHeight, c.minWidth, c.maxWidth) else c)
    val w = if (odd) p.height else p.width
    val h = if (odd) p.width else p.height
    layout(w, h) { p.placeWithLayer((w - p.width) / 2, (h - p.height) / 2) { rotationZ = turns * 90f } }
}

/** What both board styles show at this second. */
internal class BoardState(
    val lang: Lang, val now: LocalDateTime, val day: PrayerDay, val status: Status, val ghurubi: Ghurubi?,
    val hijri: Hijri?, val face: ClockFace, val s: AppSettings, val mosque: Mosque?, val night: List<Int>,
) {
    /**
     * Derived from now on every read, so it always matches the snapshot's second.
     */
    val date: LocalDate get() = now.toLocalDate()

    /** A minute of the day as the board shows it: HH:MM, or sunset time when ghurubi is on. */
    fun time(minute: Int): String = if (ghurubi == null) localDigits(PrayerTimes.format(minute))
    else ghurubi.minutes(minute).let { ghurubi12(lang, it / 60, it % 60).toString() }

    /** The current time for the takeover screens. */
    fun time12(): Time12 = (ghurubi?.time(now.toLocalTime()) ?: now.toLocalTime()).let {
        // Ghurubi time goes through ghurubi12 and plain time through time12, both taking hours and
        // minutes in the current language.
        if (ghurubi != null) ghurubi12(lang, it.hour, it.minute) else time12(lang, it.hour, it.minute)
    }

    /** The current time with seconds. */
    fun clock(): String = if (ghurubi == null) localDigits("%s:%02d".format(Locale.US, PrayerTimes.format(now.hour * 60 + now.minute), now.second))
    else ghurubi.time(now.toLocalTime()).let { ghurubi12(lang, it.hour, it.minute, it.second).toString() }

    /**
     * The Hijri line is left out when no Hijri date is available.
     */
    fun dates(): List<String> = listOfNotNull(localDigits(Texts.gregorianLine(lang, date)),
        hijri?.let { localDigits(Texts.hijriLine(lang, date, it)) })

    /** "Dhuhr in 1:05:10", or the iqama countdown between adhan and iqama. */
    fun countdown(): String = if (status.phase == Phase.IQAMA)
        /**
         * In the iqama phase the line counts down to the iqama of the current prayer. Otherwise it
         * names the prayer at status.index.
         */
        localDigits("${Texts.iqamaIn(lang)} ${formatCountdown(status.untilSeconds)}")
    else Texts.nextPrayerIn(lang, PRAYERS[status.index], formatCountdown(status.untilSeconds))

    /**
     * One tile per prayer, in PRAYERS order; the index matches day.adhans and day.iqamas.
     */
    fun tiles(): List<ClassicTile> = PRAYERS.mapIndexed { i, p ->
        val state = when {
            // After the last prayer, while counting to tomorrow's Fajr, every tile except Fajr
            // shows as past and Fajr as current.
            status.tomorrowFajr -> if (i == 0) TileState.CURRENT else TileState.PAST
            i < status.index -> TileState.PAST
            i == status.index -> TileState.CURRENT
            else -> TileState.UPCOMING
        }
        // Times go through time(), so ghurubi conversion applies to the tiles as well.
        ClassicTile(p, time(day.adhans[i]), time(day.iqamas[i]), state)
    }

    /**
     * Each line is kept or dropped by scheduledFor, given the Hijri date and whether today is
     * Friday.
     */
    fun notices(text: String): List<String> =
        scheduledFor(text.lines(), hijri, date.dayOfWeek == java.time.DayOfWeek.FRIDAY)
}

/**
 * Bold is applied only without an Arabic font. With one, fontWeight stays null and the font's own
 * weight shows. Text is capped at two lines.
 */
@Composable
private fun BoardText(text: String, size: TextUnit, modifier: Modifier = Modifier, color: Color = Color.White,
                      bold: Boolean = false) {
    val arabic = LocalArabicFont.current
    Text(text, modifier, color = color, fontSize = size, textAlign = TextAlign.Center,
        fontFamily = arabic, fontWeight = if (bold && arabic == null) FontWeight.Bold else null,
        style = TextStyle(shadow = TEXT_SHADOW), maxLines = 2)
}

/** The screen's unit: an 18th of its short side, in text size. */
@Composable
private fun Scaled(content: @Composable (unit: Dp, sp: (Dp) -> TextUnit) -> Unit) =
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For a 960×540 dp screen, unit is 540 / 18 = 30 dp. sp converts through Density.toSp,
        // which divides by the font scale, so text keeps its dp size whatever the system font
        // scale is.
        val density = LocalDensity.current
        content(minOf(maxWidth, maxHeight) / 18f) { with(density) { it.toSp() } }
    }

/** Weather and sensor lines, where their settings are on. */
@Composable
private fun BoardExtras(b: BoardState, unit: Dp, sp: (Dp) -> TextUnit) {
    val weather = b.s.weather.value
    // Called on every composition, even when both readings are off, so the call order stays
    // stable.
    val readings = rememberReadings(weather, b.mosque?.lat, b.mosque?.lon)
    if (weather.weather || weather.sensor) {
        // Gauges when any reading is present, otherwise a text line.
        if (readings.any) WeatherGauges(b.lang, weather, readings, unit * 3f)
        else BoardText(readingsLine(b.lang, weather, readings), sp(unit * 0.6f))
    }
}

/** The device's status line along the bottom of the board, where its setting is on. */
@Composable
private fun DeviceLine(b: BoardState, unit: Dp) {
    // Always called, so the composition's call order stays the same whether or not the line is
    // shown.
    val status = rememberDeviceStatus(b.s.deviceInfo.value)
    if (b.s.deviceInfo.value) DeviceStatusLine(b.lang, status, unit * 0.8f)
}

/** "clocks": one dial per prayer showing its adhan time, with its iqama in green hands. */
@Composable
private fun ClocksBoard(b: BoardState) = Scaled { unit, sp ->
    val handPictures = if (b.face.hands == HandStyle.PICTURES)
        // Picture hands are loaded only for the PICTURES hand style; the other styles get null.
        ImageBitmap.imageResource(R.drawable.hand_dublin_hour) to ImageBitmap.imageResource(R.drawable.hand_dublin_minute)
    else null
    val facePainter = painterResource(b.face.image)
    Column(Modifier.fillMaxSize().padding(unit * 0.5f), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween) {
        BoardText(b.s.title.value, sp(unit * 1.4f), bold = true)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(unit)) {
            Dial(b.face, facePainter, unit * 5f) {
                // With ghurubi on, the big dial shows ghurubi time instead of clock time.
                val t = b.now.toLocalTime().let { if (b.ghurubi != null) b.ghurubi.time(it) else it }
                val sec = t.second + t.nano / 1e9f
                // Hour angle is 30° per hour plus 0.5° per minute, minute angle 6° per minute plus
                // 0.1° per second, and second angle 6° per second. At 3:30:30 that gives 105°,
                // 183° and 180°.
                drawHandsAt(b.face, (t.hour % 12) * 30f + t.minute * 0.5f, t.minute * 6f + sec / 10f, sec * 6f,
                    size.width, handPictures)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                BoardText(b.clock(), sp(unit * 1.6f), bold = true)
                b.dates().forEach { BoardText(it, sp(unit * 0.7f)) }
                BoardExtras(b, unit, sp)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            PRAYERS.forEachIndexed { i, p ->
                val current = i == b.status.index
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Dial(b.face, facePainter, unit * 3.2f) {
                        // Each small dial shows the prayer's adhan minute, converted to ghurubi
                        // time when that is on.
                        drawHands(b.face, b.ghurubi?.minutes(b.day.adhans[i]) ?: b.day.adhans[i], size.width, handPictures)
                        if (b.s.extras.value.iqamaHands) drawIqamaHands(b.face, b.ghurubi?.minutes(b.day.iqamas[i]) ?: b.day.iqamas[i], size.width, handPictures)
                    }
                    // The label size is the small dial's size times the face's label factor for
                    // the language, times 2.5.
                    BoardText(Texts.prayerName(b.lang, p), sp(unit * 3.2f * (if (b.lang == Lang.AR) b.face.labelSizeAr else b.face.labelSizeEn) * 2.5f),
                        color = p.color, bold = true,
                        modifier = if (current) Modifier.background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(8.dp)) else Modifier)
                    BoardText(b.time(b.day.adhans[i]), sp(unit * 0.75f), bold = true)
                    BoardText("${Texts.iqamaWord(b.lang)} ${b.time(b.day.iqamas[i])}", sp(unit * 0.6f), color = Color(0xFFB9F6CA))
                }
            }
        }
        CountdownLine(b, unit, sp)
        if (b.s.ticker.value) NoticeTicker(b.notices(b.s.notices.value), b.lang == Lang.AR, unit * 1.2f, sp)
        DeviceLine(b, unit)
    }
}

/** A clock face sized [size], its pivot at the canvas centre, with its hour numerals in the board's
 *  digits and [hands] drawn over it. */
@Composable
private fun Dial(face: ClockFace, painter: Painter, size: Dp, hands: androidx.compose.ui.graphics.drawscope.DrawScope.() -> Unit) {
    val measurer = rememberTextMeasurer()
    // The numeral size in pixels is the dial size × face.scale × face.digitSize, turned into sp.
    val digitSp = with(LocalDensity.current) { (size.toPx() * face.scale * face.digitSize).toSp() }
    // Digits.indic is a key, so the numerals are measured again when the digit setting changes.
    val numerals = remember(face, digitSp, Digits.indic) {
        (1..12).map { measurer.measure(localDigits("$it"), TextStyle(face.ink, digitSp)) }
    }
    Canvas(Modifier.size(size)) {
        // The face image is face.scale times the canvas width, with its height from its aspect
        // ratio.
        val w = this.size.width * face.scale
        val h = w / face.aspect
        // Shifted so the image's pivot, at pivotY of its height, lands on the canvas centre where
        // the hands turn.
        translate(center.x - w / 2, center.y - h * face.pivotY) { with(painter) { draw(Size(w, h)) } }
        // Numeral i + 1 sits at (i + 1) × 30°: sin gives x and −cos gives y, so 12 is at the top
        // and 3 (90°) is at x = w × dialRadius, y = 0. Subtracting half the text size centres each
        // numeral on its point.
        numerals.forEachIndexed { i, digits ->
            val angle = Math.toRadians((i + 1) * 30.0)
            drawText(digits, topLeft = center + Offset((sin(angle) * w * face.dialRadius).toFloat(),
                (-cos(angle) * w * face.dialRadius).toFloat()) - Offset(digits.size.width / 2f, digits.size.height / 2f))
        }
        // The hands are drawn last, so they cover the numerals.
        hands()
    }
}

@Composable
private fun CountdownLine(b: BoardState, unit: Dp, sp: (Dp) -> TextUnit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The gauge shows only in the iqama phase. Its total is the gap between iqama and adhan in
        // seconds, e.g. 20 minutes → 1200.
        if (b.status.phase == Phase.IQAMA) {
            val i = b.status.index
            IqamaGauge(b.lang, b.status.untilSeconds, (b.day.iqamas[i] - b.day.adhans[i]) * 60, unit * 2.4f)
        }
        BoardText(b.countdown(), sp(unit * 0.9f), bold = true, color = Color(0xFFFFE082))
    }

/** "classic": the time and dates beside a tile per prayer, with the mosque's picture. */
@Composable
private fun ClassicBoard(b: BoardState) = Scaled { unit, sp ->
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().padding(unit * 0.5f)) {
        // The top row takes all the height left over after the ticker and the device line.
        Row(Modifier.weight(1f)) {
            Column(Modifier.weight(1f).fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceEvenly) {
                BoardText(b.s.title.value, sp(unit * 1.2f), bold = true)
                BoardText(b.clock(), sp(unit * 2.2f), bold = true)
                b.dates().forEach { BoardText(it, sp(unit * 0.7f)) }
                BoardText(localDigits(Texts.sunriseLine(b.lang, b.time(b.day.times.shorooq),
                    b.time(b.day.times.shorooq + DUHA_AFTER_SUNRISE))), sp(unit * 0.6f), color = Color(0xFFFFE0B2))
                BoardText("${tr(b.lang, "منتصف الليل", "Midnight")} ${b.time(b.night[0])} · " +
                    "${tr(b.lang, "الثلث الأخير", "Last third")} ${b.time(b.night[1])}", sp(unit * 0.6f), color = Color(0xFFC5CAE9))
                // The verse shown is the minute of the day modulo the number of verses, so it
                // changes every minute and cycles through all of them.
                if (b.s.showVerses.value) b.notices(b.s.verses.value).takeIf { it.isNotEmpty() }?.let { verses ->
                    PrayerClocksLine(verses[(b.now.hour * 60 + b.now.minute) % verses.size], Color.White, unit * 0.8f,
                        true, LocalArabicFont.current, sp)
                }
                CountdownLine(b, unit, sp)
                BoardExtras(b, unit, sp)
            }
            Column(Modifier.weight(1f).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(unit * 0.25f, Alignment.CenterVertically)) {
                b.tiles().forEach { tile -> TileRow(b.lang, tile, unit, sp) }
                // Loaded inside produceState and reloaded when the mosque or the picture setting
                // changes. A null value, including before it has loaded, hides the image.
                val picture by produceState<ImageBitmap?>(null, b.mosque?.id, b.s.showPicture.value) {
                    value = b.mosque?.takeIf { b.s.showPicture.value }?.let { Mosques.picture(context, it, 600) }
                }
                picture?.let {
                    Image(it, null, Modifier.fillMaxWidth().height(unit * 4f).clip(RoundedCornerShape(unit * 0.4f)),
                        contentScale = ContentScale.Crop)
                }
            }
        }
        if (b.s.ticker.value) NoticeTicker(b.notices(b.s.notices.value), b.lang == Lang.AR, unit * 1.2f, sp)
        DeviceLine(b, unit)
    }
}

@Composable
private fun TileRow(lang: Lang, tile: ClassicTile, unit: Dp, sp: (Dp) -> TextUnit) {
    // The current tile takes its prayer's colour; the others get translucent black, lighter for
    // past ones.
    val back = when (tile.state) {
        TileState.CURRENT -> tile.prayer.color.copy(alpha = 0.85f)
        TileState.UPCOMING -> Color.Black.copy(alpha = 0.45f)
        TileState.PAST -> Color.Black.copy(alpha = 0.25f)
    }
    val ink = if (tile.state == TileState.PAST) Color(0xFFBDBDBD) else Color.White
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(unit * 0.3f)).background(back).padding(unit * 0.25f),
        verticalAlignment = Alignment.CenterVertically) {
        BoardText(Texts.prayerName(lang, tile.prayer),
            sp(unit * 0.8f), Modifier.weight(1.4f), ink, bold = true)
        BoardText(tile.time, sp(unit * 0.9f), Modifier.weight(1f), ink, bold = true)
        BoardText(tile.iqama, sp(unit * 0.8f), Modifier.weight(1f), Color(0xFFB9F6CA))
    }
}

/** The notices scrolling along the bottom, copies laid side by side so the strip never ends. */
@Composable
private fun NoticeTicker(lines: List<String>, rtl: Boolean, height: Dp, sp: (Dp) -> TextUnit) {
    // No lines means no strip at all.
    if (lines.isEmpty()) return
    // The trailing separator makes the seam between the two copies look like every other gap.
    val text = lines.joinToString("   ✦   ", postfix = "   ✦   ")
    // Plain arrays written by the measure policy during layout, so writing them never triggers
    // recomposition.
    val first = remember { IntArray(1) }
    val strip = remember { IntArray(1) }
    // One copy's measured width. It stays 0 until the first layout, and until then nothing
    // animates.
    var width by remember { mutableIntStateOf(0) }
    // Moves 0→width over width × 12 ms, e.g. an 800 px copy loops every 9.6 s. Since the copies
    // sit side by side, a shift of one full width brings the second copy to where the first began.
    val shift = if (width == 0) 0f else rememberInfiniteTransition(label = "ticker").animateFloat(
        0f, width.toFloat(), infiniteRepeatable(tween(width * 12, easing = LinearEasing), RepeatMode.Restart), label = "shift",
    ).value
    Box(Modifier.fillMaxWidth().height(height).clipToBounds().background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.CenterStart) {
        // Unbounded wrapContentWidth lets the strip grow wider than the screen. The layout
        // modifier copies first[0] into width after measuring, and the strip moves right in RTL
        // and left otherwise.
        Layout(
            content = { repeat(2) { BoardText(text, sp(height * 0.55f)) } },
            measurePolicy = remember(rtl) { NoticeTickerMeasurePolicy(first, strip, rtl) },
            modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true)
                .layout { m, c -> m.measure(c).let { p -> width = first[0]; layout(p.width, p.height) { p.place(0, 0) } } }
                .offsetX(if (rtl) shift else -shift),
        )
    }
}

/**
 * Places the content x pixels sideways, rounded, without changing its reported size.
 */
private fun Modifier.offsetX(x: Float) = layout { m, c ->
    m.measure(c).let { p -> layout(p.width, p.height) { p.place(IntOffset(x.roundToInt(), 0)) } }
}

@Composable
private fun TakeoverText(lines: List<Pair<String, Float>>, color: Color = Color.White) =
    Scaled { unit, sp ->
        Column(Modifier.fillMaxSize().background(Color(0xF0101418)).padding(unit),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceEvenly) {
            // Lines sized 1.5 units or larger are drawn bold.
            lines.forEach { (t, size) -> BoardText(t, sp(unit * size), bold = size >= 1.5f, color = color) }
        }
    }

/** The adhan has just come in: its prayer and the dua after the adhan. */
@Composable
private fun AdhanScreen(lang: Lang, screen: PrayerScreen.Adhan) = TakeoverText(listOfNotNull(
    Texts.adhanNow(lang) to 1.2f,
    Texts.prayerName(lang, PRAYERS[screen.index]) to 2.6f,
    (Texts.DUA_AFTER_ADHAN to 0.9f).takeIf { lang == Lang.AR },
    localDigits("${Texts.iqamaIn(lang)} ${formatCountdown(screen.untilIqama)}") to 1.2f,
))

/** Between adhan and iqama: the gauge counting down to the iqama. */
@Composable
private fun IqamaSoonScreen(lang: Lang, screen: PrayerScreen.IqamaSoon, total: Int) = Scaled { unit, sp ->
    Column(Modifier.fillMaxSize().background(Color(0xF0101418)), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceEvenly) {
        // Names the prayer the iqama countdown belongs to.
        BoardText("${Texts.iqamaIn(lang)} · ${Texts.prayerName(lang, PRAYERS[screen.index])}", sp(unit * 1.3f), bold = true)
        // The gauge is given the seconds left and the prayer's full adhan-to-iqama gap, which the
        // caller computes.
        IqamaGauge(lang, screen.untilIqama, total, unit * 10f)
        // The dua is shown only in Arabic.
        if (lang == Lang.AR) BoardText(Texts.DUA_BETWEEN, sp(unit * 0.9f))
    }
}

/** The prayer has begun. */
@Composable
private fun PrayingScreen(lang: Lang) = TakeoverText(listOf(Texts.prayingNow(lang) to 2.2f, Texts.phoneOff(lang) to 1.2f))
