/*
 * Compose helpers for choosing a wallpaper image or video and for showing and editing slides. For
 * images, ImagePicker turns a typed address or a gallery tap into a suspend block; launchImagePick
 * launches it on the composition's coroutine scope, and useImagePick passes it on to
 * applyPickedImage together with the busy and status states. The video helpers take the same
 * route, through launchVideoLoad and useVideo to runVideoJob, with a VideoResult in place of a
 * Boolean. The slide helpers read and write MutableState objects that their caller owns, and they
 * start online sync or gallery adds on a scope that is passed in. The small getter and setter
 * functions read or assign state.value, so callers pass the state object itself.
 */
package bh.prayerclocks

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import java.time.LocalDate

private fun videoBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setVideoBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
private fun videoPath(state: MutableState<String?>): String? = state.value
private fun setVideoPath(state: MutableState<String?>, path: String?) { state.value = path }
// Runs a video job on the picker's coroutine scope.
private fun launchVideoLoad(
    scope: CoroutineScope, lang: Lang, onDone: () -> Unit, change: (WallpaperSettings) -> Unit, s: WallpaperSettings,
    busyState: MutableState<Boolean>, errorState: MutableState<String?>, block: suspend () -> WallpaperStore.VideoResult,
): Job = scope.launch { useVideo(lang, block, onDone, change, s, busyState, errorState) }
/**
 * Both the video file and its poster file are deleted first; only then is the remembered path
 * cleared and onClear called, so the caller is notified after the files are gone.
 */
private fun clearVideo(context: Context, onClear: () -> Unit, path: MutableState<String?>) {
    WallpaperStore.video(context).delete()
    WallpaperStore.videoPoster(context).delete()
    setVideoPath(path, null)
    onClear()
}
/**
 * The settings object is not changed: change receives a copy in which only videoUrl is replaced,
 * and change decides how to keep it.
 */
private fun videoUrlChanged(change: (WallpaperSettings) -> Unit, settings: WallpaperSettings, url: String) = change(settings.copy(videoUrl = url))
/**
 * The download is only wrapped in a suspend lambda here; it runs when importVideo launches it and
 * returns the Job. Unlike videoItemPick, this path does not check the busy flag.
 */
private fun videoImport(importVideo: (suspend () -> WallpaperStore.VideoResult) -> Job, context: Context, settings: WallpaperSettings) {
    importVideo { downloadVideoResult(context, settings) }
}
/**
 * A gallery tap is ignored while a video job is busy, so a second tap cannot start an overlapping
 * import.
 */
private fun videoItemPick(importVideo: (suspend () -> WallpaperStore.VideoResult) -> Job, busyState: MutableState<Boolean>, context: Context, item: GalleryItem) {
    if (!videoBusy(busyState)) importVideo { importVideoResult(context, item) }
}

private fun imageBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setImageBusy(state: MutableState<Boolean>, busy: Boolean) { state.value = busy }
private fun imageStatus(state: MutableState<String?>): String? = state.value
// Runs an image job on the picker's coroutine scope.
private fun launchImagePick(
    scope: CoroutineScope, lang: Lang, onDone: () -> Unit, change: (WallpaperSettings) -> Unit, s: WallpaperSettings,
    busyState: MutableState<Boolean>, errorState: MutableState<String?>, block: suspend () -> Boolean,
): Job = scope.launch { useImagePick(lang, block, onDone, change, s, busyState, errorState) }
/**
 * Only the url field is replaced in the copy passed to change; the download does not start until
 * the Download button is tapped.
 */
private fun imageUrlChanged(change: (WallpaperSettings) -> Unit, settings: WallpaperSettings, url: String) = change(settings.copy(url = url))
private fun downloadPicked(importImage: (suspend () -> Boolean) -> Job, context: Context, settings: WallpaperSettings) {
    importImage { downloadWallpaperImage(context, settings) }
}
/**
 * As with video, gallery taps are dropped while an image job is busy.
 */
private fun imageItemPick(importImage: (suspend () -> Boolean) -> Job, busyState: MutableState<Boolean>, context: Context, item: GalleryItem) {
    if (!imageBusy(busyState)) importImage { importGalleryImage(context, item) }
}

// The wallpaper photo: either a web address that is downloaded, or a
// picture from the device's gallery.
@Composable
internal fun ImagePicker(lang: Lang, settings: WallpaperSettings, change: (WallpaperSettings) -> Unit, onFiles: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    // pick is rebuilt whenever lang, scope, onFiles, change or settings changes, so a tap launches
    // a job with the current settings. busy and status are remembered without keys, so the rebuilt
    // lambda keeps sharing them.
    val pick = remember(lang, scope, onFiles, change, settings) { { block: suspend () -> Boolean -> launchImagePick(scope, lang, onFiles, change, settings, busy, status, block) } }
    Text(tr(lang, "من الإنترنت: عنوان الصورة", "From the internet: the picture's address"))
    Row(verticalAlignment = Alignment.CenterVertically) {
        EditableText(tr(lang, "عنوان الصورة", "Picture address"), settings.url, true, { imageUrlChanged(change, settings, it) }, Modifier.weight(1f), "\u200ehttps://\u2026")
        // The button is disabled while an image job runs and when the address is blank; an address
        // of only spaces counts as blank.
        TextButton({ downloadPicked(pick, context, settings) }, enabled = !imageBusy(busy) && !settings.url.isBlank()) { Text(tr(lang, "تحميل", "Download"), fontSize = 17.sp) }
    }
    // The status line appears only after a job has set a non-null message.
    imageStatus(status)?.let { Text(it, color = PANEL_ACCENT, fontSize = 15.sp) }
    Text(tr(lang, "أو من صور الجهاز وذاكرة USB", "Or from the device's pictures and USB stick"), modifier = Modifier.padding(top = 12.dp))
    // Each tapped gallery item goes to imageItemPick, which drops the tap if a job is already
    // running.
    Gallery(lang, { false }) { imageItemPick(pick, busy, context, it) }
}

// Marks the picker busy while the job runs and shows its result as the status.
private suspend fun useImagePick(
    lang: Lang,
    pick: suspend () -> Boolean,
    onDone: () -> Unit,
    change: (WallpaperSettings) -> Unit,
    settings: WallpaperSettings,
    busyState: MutableState<Boolean>,
    statusState: MutableState<String?>,
) = applyPickedImage(lang, pick, onDone, change, settings, busyState, statusState)
/**
 * Same as useImagePick, for a video job; the result's wording goes to errorState.
 */
private suspend fun useVideo(
    lang: Lang,
    pick: suspend () -> WallpaperStore.VideoResult,
    onDone: () -> Unit,
    change: (WallpaperSettings) -> Unit,
    settings: WallpaperSettings,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) = runVideoJob(lang, pick, onDone, change, settings, busyState, errorState)

private fun isUpdating(state: MutableState<Boolean>): Boolean = state.value

fun setUpdating(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentMessage(state: MutableState<String>): String = state.value

private fun setMessage(state: MutableState<String>, value: String) { state.value = value }

private fun selectedId(state: MutableState<String>): String = state.value

private fun setSelectedId(state: MutableState<String>, value: String) { state.value = value }

private fun isAddingText(state: MutableState<Boolean>): Boolean = state.value

private fun setAddingText(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentStatus(state: MutableState<String>): String = state.value

private fun setStatus(state: MutableState<String>, value: String) { state.value = value }

private fun textInput(state: MutableState<String>): String = state.value

private fun setTextInput(state: MutableState<String>, value: String) { state.value = value }

private fun thumbnailOf(state: State<ImageBitmap?>): ImageBitmap? = state.value

/**
 * The flag is flipped on a copy, so each tap sends the opposite of the value held in s when the
 * tap happened.
 */
private fun toggleOn(onSettings: (SlidesSettings) -> Unit, s: SlidesSettings) =
    onSettings(s.copy(on = !s.on))

/**
 * The returned Job is not kept, and this function never writes updating itself; it only hands the
 * state to syncOnlineSlides.
 */
private fun launchUpdate(
    scope: CoroutineScope,
    ctx: Context,
    mosque: Mosque,
    updating: MutableState<Boolean>,
) {
    scope.launch { syncOnlineSlides(ctx, mosque, updating) }
}

/**
 * The label reads updating during composition, so it switches between "Update now" and "Updating…"
 * whenever that state changes.
 */
@Composable
private fun updateButtonText(lang: Lang, updating: MutableState<Boolean>, row: RowScope) {
    Text(
        if (isUpdating(updating)) tr(lang, "جارٍ التحديث…", "Updating…")
        else tr(lang, "تحديث الآن", "Update now"),
        fontSize = 16.sp
    )
}

/**
 * value is passed on unchanged: this function does no clamping or range check.
 */
private fun setPages(onSettings: (SlidesSettings) -> Unit, s: SlidesSettings, value: Int) =
    onSettings(s.copy(pages = value))

private fun setPerPage(onSettings: (SlidesSettings) -> Unit, s: SlidesSettings, value: Int) =
    onSettings(s.copy(perPage = value))

private fun toggleRandom(onSettings: (SlidesSettings) -> Unit, s: SlidesSettings) =
    onSettings(s.copy(random = !s.random))

/** What a tap on a slide from the mosque's online board says. */
internal fun onlineSlideNote(lang: Lang) = tr(
    lang,
    "هذه الشريحة من صفحة المسجد على الموقع: تُحذف من هناك.",
    "This slide comes from the mosque's page on the website: remove it there."
)

/**
 * Draws the slide at index i as a 150 by 100 dp tile. The tile is marked selected when that
 * slide's id equals the selected state.
 */
@Composable
private fun slideItem(
    slides: List<Slide>,
    lang: Lang,
    selected: MutableState<String>,
    message: MutableState<String>,
    ctx: Context,
    date: LocalDate?,
    i: Int,
) {
    // i must be a valid index into slides; otherwise this throws IndexOutOfBoundsException.
    val slide = slides[i]
    // Online slides are managed on the website, so tapping one only explains that
    val onClick = remember(slide, lang) {
        {
            if (slide.online) {
                setMessage(message, onlineSlideNote(lang))
            } else {
                setSelectedId(selected, slide.id)
            }
        }
    }
    Tile(150.dp, 100.dp, selectedId(selected) == slide.id, onClick) {
        if (slide.image) {
            // The thumbnail loads asynchronously from a null start, so an image tile stays empty
            // until SlideStore returns a bitmap. A different slide.id restarts the loading.
            val thumb = produceState<ImageBitmap?>(null, slide.id) {
                value = SlideStore.thumbnail(ctx, slide)
            }
            thumbnailOf(thumb)?.let { bitmap ->
                Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        } else {
            Box(
                Modifier.fillMaxSize().background(Color(0xFF0E3B33)).padding(6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Each "|" in the slide text is shown as a space, and at most four lines fit on
                // the tile.
                Text(
                    slide.text.replace("|", " "),
                    color = Color(0xFFFFF4D6),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 4,
                )
            }
        }
        if (slide.online) {
            Text(
                "🌐",
                Modifier.align(Alignment.TopStart)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 4.dp),
                fontSize = 14.sp,
            )
        }
        // until is copied to a local so the null check below smart-casts it for dayOfMonth and
        // monthValue.
        val until = slide.until
        if (until != null) {
            Text(
                if (slide.activeOn(date!!))
                    tr(lang, "حتى ", "until ") + localDigits("${until.dayOfMonth}/${until.monthValue}")
                else tr(lang, "انتهت", "ended"),
                Modifier.align(Alignment.BottomStart)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 4.dp),
                color = if (slide.activeOn(date)) Color.White else Color(0xFFFFB4AB),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * The input is stored as it is, with no blank check here. The input field is then emptied and a
 * confirmation goes to status, in that order.
 */
private fun addTextSlide(ctx: Context, lang: Lang, input: MutableState<String>, status: MutableState<String>) {
    SlideStore.addText(ctx, textInput(input), null)
    setTextInput(input, "")
    setStatus(status, tr(lang, "تمت إضافة النص.", "Text added."))
}

/**
 * The job is not kept; addPickedSlide receives the status state so it can report the result of
 * adding the picked gallery item.
 */
private fun launchGalleryAdd(
    scope: CoroutineScope,
    lang: Lang,
    ctx: Context,
    status: MutableState<String>,
    item: GalleryItem,
) {
    scope.launch { addPickedSlide(lang, ctx, item, status) }
}
