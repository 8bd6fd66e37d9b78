package bh.prayerclocks

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Draws the controls for one settings section. It never changes `ui` itself: each control reports
 * the new value through `actions`, and the panel shows it once `ui` is recomposed with that value.
 */
@Composable
private fun SettingsPanelContent(
    ui: SettingsUi,
    actions: SettingsActions,
    prayerMinutes: List<Int>,
    sec: Section,
) {
    val lang = ui.lang
    when (sec) {
        Section.MOSQUE -> {
            Text(Texts.mosqueLabel(lang))
            MosqueRow(lang, ui.mosque, ui.mosqueFieldFocus, onPick = actions.onPickMosque)
            Text(Texts.pickMosqueHint(lang), color = PANEL_DIM, fontSize = 14.sp)
            Text(Texts.titleLabel(lang), modifier = Modifier.padding(top = 12.dp))
            EditableText(Texts.titleLabel(lang), ui.title, true, onCommit = actions.onTitleChange)
            Text(Texts.styleLabel(lang), modifier = Modifier.padding(top = 12.dp))
            // Both radio rows read the single `styleIsClassic` flag, so exactly one of them is
            // always selected.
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
            // The picture option is offered only in the classic style. It stays hidden while the
            // clocks style is chosen.
            if (ui.styleIsClassic) {
                CheckRow(
                    Texts.showPicture(lang),
                    ui.showPicture,
                    { actions.onShowPictureChange(!ui.showPicture) },
                )
            }
        }
        Section.BACKGROUND -> WallpaperSection(
            lang,
            ui.wallpaper,
            actions.onWallpaperChange,
            ui.prayerColor,
            actions.onWallpaperPick,
            actions.onWallpaperReset,
        )
        Section.DISPLAY -> DisplaySection(
            lang,
            ui.display,
            actions.onDisplayChange,
            ui.clockFormat,
            actions.onClockFormatChange,
            actions.onShowMinutesChange,
            ui.font,
            actions.onFontChange,
            ui.clockFace,
            actions.onClockFaceChange,
        )
        Section.TIMES -> {
            IqamaSection(lang, ui.iqama, actions.onIqamaChange)
            Text(Texts.hijriAdjustLabel(lang), modifier = Modifier.padding(top = 12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The enabled flags on the two buttons keep the adjustment within -2..+2. A press
                // changes it by one day, for example +2 becomes +1.
                TextButton(
                    onClick = { actions.onHijriAdjustmentChange(ui.hijri - 1) },
                    enabled = ui.hijri > -2,
                ) { Text("−", fontSize = 20.sp) }
                // Zero is shown as a bare "0" because the `%+d` format would print "+0".
                // `Locale.US` keeps ASCII digits whatever the device locale is.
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
            Text(Texts.ghurubiLabel(lang), modifier = Modifier.padding(top = 12.dp))
            CheckRow(
                Texts.ghurubiOn(lang),
                ui.ghurubi,
                { actions.onGhurubiChange(!ui.ghurubi) },
            )
        }
        Section.SCREENS -> {
            Text(Texts.screensLabel(lang))
            // Every toggle here sends the inverse of the value it shows, not a fixed true or
            // false.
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
                // `i` is the position in `PRAYERS`, so `prayerMinutes` needs at least as many
                // entries as `PRAYERS`. Otherwise `prayerMinutes[i]` throws.
                PRAYERS.forEachIndexed { i, p ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            Texts.prayerName(lang, p),
                            modifier = Modifier.width(110.dp),
                            color = onPanel(p.color),
                            fontWeight = FontWeight.Bold,
                        )
                        // The two buttons keep each prayer's duration within 1..30 minutes. Each
                        // press moves it by one minute from the value given at this composition.
                        TextButton(
                            onClick = {
                                actions.onPrayerMinutesChange(
                                    i,
                                    prayerMinutes[i] - 1,
                                )
                            },
                            enabled = prayerMinutes[i] > 1,
                        ) { Text("−", fontSize = 18.sp) }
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
            // These extra settings appear whether or not the praying screen is switched on.
            ExtraSettingsSection(
                lang,
                ui.extra,
                ui.extraIndex,
                actions.onExtraSettingsChange,
            )
        }
        Section.NOTICES -> {
            Text(Texts.tickerLabel(lang))
            CheckRow(
                Texts.tickerOn(lang),
                ui.ticker,
                { actions.onTickerChange(!ui.ticker) },
            )
            // The notice list can be edited only while the ticker is switched on. Its contents are
            // still passed through `ui.tickerText` when the editor is hidden.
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
            // The verses block appears only in the classic style. Its list editor also needs
            // `ui.verses` to be on.
            if (ui.styleIsClassic) {
                Text(
                    Texts.verseLabel(lang),
                    modifier = Modifier.padding(top = 16.dp),
                    fontWeight = FontWeight.Bold,
                )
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
        Section.SLIDES -> SlidesSection(
            lang,
            ui.slides,
            actions.onSlidesSettingsChange,
            actions.onSlidesPick,
            ui.mosque,
        )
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
        Section.SYSTEM -> SystemSection(
            lang,
            ui.rotation,
            actions::onRotationChange,
            actions::onSystemLangChange,
            ui.autostart,
            actions::onAutostartChange,
        )
        Section.BACKUP -> BackupSection(lang, actions.backupPrefs)
    }
}
