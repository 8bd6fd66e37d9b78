/*
 * Saves the preferences through SettingsBackup and sets a status message in the chosen language:
 * it names the Download file on success and gives a short failure note otherwise.
 */
package bh.prayerclocks

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal suspend fun saveBackupAndReport(
    context: Context,
    prefs: SharedPreferences,
    lang: Lang,
    message: MutableState<String>
) {
    val saved = SettingsBackup.save(context, prefs)
    message.value =
        if (saved) tr(
            lang,
            "تم الحفظ في مجلد التنزيلات: PrayerClocks-settings.json",
            "Saved to Download: PrayerClocks-settings.json"
        ) else tr(lang, "تعذّر الحفظ.", "Couldn't save.")
}
