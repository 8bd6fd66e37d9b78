package bh.prayerclocks

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun videoBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setVideoBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
private fun videoPath(state: MutableState<String?>): String? = state.value
// Runs a video job on the picker's coroutine scope.
private fun launchVideoLoad(
    scope: CoroutineScope, lang: Lang, each: () -> Unit, change: (WallpaperSettings) -> Unit, s: WallpaperSettings,
    busyState: MutableState<Boolean>, errorState: MutableState<String?>, block: suspend () -> String?,
): Job = scope.launch { useVideo(lang, block, each, change, s, busyState, errorState) }
/**
 * Both the video file and its poster are deleted before the path is cleared, so nothing on disk is
 * left pointing at a cleared setting.
 */
private fun clearVideo(context: Context, onClear: () -> Unit, path: MutableState<String?>) {
    WallpaperStore.video(context).delete()
    WallpaperStore.videoPoster(context).delete()
    setVideoPath(path, null)
    onClear()
}
/**
 * Only videoUrl changes; every other setting is copied as it stands.
 */
private fun videoUrlChanged(change: (WallpaperSettings) -> Unit, settings: WallpaperSettings, it: String) = change(settings.copy(videoUrl = it))
private fun videoImport(importVideo: (suspend () -> String?) -> Job, context: Context, settings: WallpaperSettings) {
    importVideo { pickedVideo(context, settings) }
}
private fun videoItemPick(importVideo: (suspend () -> String?) -> Job, busyState: MutableState<Boolean>, context: Context, it: GalleryItem) {
    // Gallery taps are ignored while a video job runs, so two imports never overlap.
    if (!videoBusy(busyState)) importVideo { pickedGalleryVideo(context, it) }
}

private fun imageBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setImageBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
private fun imageStatus(state: MutableState<String?>): String? = state.value
// Runs an image job on the picker's coroutine scope.
private fun launchImagePick(
    scope: CoroutineScope, lang: Lang, each: () -> Unit, change: (WallpaperSettings) -> Unit, s: WallpaperSettings,
    busyState: MutableState<Boolean>, errorState: MutableState<String?>, block: suspend () -> String?,
): Job = scope.launch { useImagePick(lang, block, each, change, s, busyState, errorState) }
private fun imageUrlChanged(change: (WallpaperSettings) -> Unit, settings: WallpaperSettings, it: String) = change(settings.copy(url = it))
private fun downloadPicked(importImage: (suspend () -> String?) -> Job, context: Context, settings: WallpaperSettings) {
    importImage { pickedImageUrl(context, settings) }
}
private fun imageItemPick(importImage: (suspend () -> String?) -> Job, busyState: MutableState<Boolean>, context: Context, it: GalleryItem) {
    // Gallery taps are ignored while an image job runs. The Download button is disabled in the
    // same state.
    if (!imageBusy(busyState)) importImage { pickedImage(context, it) }
}

// The wallpaper photo: either a web address that is downloaded, or a
// picture from the device's gallery.
@Composable
private fun ImagePicker(lang: Lang, settings: WallpaperSettings, change: (WallpaperSettings) -> Unit, onFiles: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    // Rebuilt when settings or the callbacks change, so a job started later works on the current
    // settings. The busy and status states are shared across rebuilds.
    val pick = remember(lang, scope, onFiles, change, settings) { { block: suspend () -> String? -> launchImagePick(scope, lang, onFiles, change, settings, busy, status, block) } }
    Text(tr(lang, "من الإنترنت: عنوان الصورة", "From the internet: the picture's address"))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The leading left-to-right mark keeps the sample address reading left to right when the
        // Arabic layout is active.
        EditableText(tr(lang, "عنوان الصورة", "Picture address"), settings.url, true, { imageUrlChanged(change, settings, it) }, Modifier.weight(1f), "\u200ehttps://\u2026")
        // Disabled while a job runs or while the address is empty or whitespace only.
        TextButton({ downloadPicked(pick, context, settings) }, enabled = !imageBusy(busy) && !settings.url.isBlank()) { Text(tr(lang, "تحميل", "Download"), fontSize = 17.sp) }
    }
    imageStatus(status)?.let { Text(it, color = PANEL_ACCENT, fontSize = 15.sp) }
    Text(tr(lang, "أو من صور الجهاز وذاكرة USB", "Or from the device's pictures and USB stick"), modifier = Modifier.padding(top = 12.dp))
    Gallery(lang, { false }) { imageItemPick(pick, busy, context, it) }
}

// Marks the picker busy while the job runs and shows its result as the status.
private suspend fun useImagePick(
    lang: Lang,
    pick: suspend () -> String?,
    onDone: () -> Unit,
    change: (WallpaperSettings) -> Unit,
    settings: WallpaperSettings,
    busyState: MutableState<Boolean>,
    statusState: MutableState<String?>,
) { setImageBusy(busyState, true); statusState.value = pick(); setImageBusy(busyState, false); onDone() }
/**
 * Same as useImagePick, except the returned string goes to errorState. Busy is cleared before
 * onDone runs.
 */
private suspend fun useVideo(
    lang: Lang,
    pick: suspend () -> String?,
    onDone: () -> Unit,
    change: (WallpaperSettings) -> Unit,
    settings: WallpaperSettings,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) { setVideoBusy(busyState, true); errorState.value = pick(); setVideoBusy(busyState, false); onDone() }
