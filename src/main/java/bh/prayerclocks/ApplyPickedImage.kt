/*
 * Shows a busy flag and a status message in the chosen language while the image job runs, then
 * reports success or failure. On success it refreshes files and switches the wallpaper settings to
 * image mode.
 */
package bh.prayerclocks

import androidx.compose.runtime.MutableState

internal suspend fun applyPickedImage(
    lang: Lang,
    job: suspend () -> Boolean,
    onFiles: () -> Unit,
    onWp: (WallpaperSettings) -> Unit,
    wp: WallpaperSettings,
    busy: MutableState<Boolean>,
    message: MutableState<String?>
) {
    busy.value = true
    message.value =
        tr(
            lang,
            "جارٍ تجهيز الصورة…",
            "Preparing the picture…"
        )
    val ok = job()
    busy.value = false
    message.value =
        tr(
            lang,
            if (ok) "تم تعيين الخلفية." else "تعذّر فتح الصورة.",
            if (ok) "Background set." else "Couldn't open that picture."
        )
    // On failure the files and wallpaper settings are left as they were, and only the error
    // message changes.
    if (ok) {
        onFiles()
        onWp(wp.copy(mode = WallpaperMode.IMAGE))
    }
}
