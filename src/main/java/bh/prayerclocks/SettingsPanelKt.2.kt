package bh.prayerclocks

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isUpdating(state: MutableState<Boolean>): Boolean = state.value

fun setUpdating(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentMessage(state: MutableState<String>): String = state.value

private fun selectedId(state: MutableState<String>): String = state.value

private fun isAddingText(state: MutableState<Boolean>): Boolean = state.value

private fun setAddingText(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentStatus(state: MutableState<String>): String = state.value

private fun textInput(state: MutableState<String>): String = state.value

/**
 * Settings are never changed in place. Each change hands a modified copy of the given snapshot to
 * the callback.
 */
private fun toggleOn(onAllow: (SlidesSettings) -> Unit, s: SlidesSettings) =
    onAllow(s.copy(on = !s.on))

private fun launchUpdate(
    scope: CoroutineScope,
    ctx: Context,
    mosque: Mosque,
    updating: MutableState<Boolean>,
) {
    // The update runs in the caller's scope and is cancelled with it.
    scope.launch { updateSlides(ctx, mosque, updating) }
}

@Composable
private fun updateButtonText(lang: Lang, updating: MutableState<Boolean>, row: RowScope) {
    Text(
        if (isUpdating(updating)) tr(lang, "جارٍ التحديث…", "Updating…")
        else tr(lang, "تحديث الآن", "Update now"),
        fontSize = 16.sp
    )
}

private fun setPages(onAllow: (SlidesSettings) -> Unit, s: SlidesSettings, value: Int) =
    onAllow(s.copy(pages = value))

private fun setDelay(onAllow: (SlidesSettings) -> Unit, s: SlidesSettings, value: Int) =
    onAllow(s.copy(perPage = value))

private fun toggleRandom(onAllow: (SlidesSettings) -> Unit, s: SlidesSettings) =
    onAllow(s.copy(random = !s.random))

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
    val slide = slides[i]
    // Online slides are managed on the website, so tapping one only explains that
    val onClick = remember(slide, lang) {
        {
            if (slide.online) {
                setMessage(
                    message,
                    tr(
                        lang,
                        "هذه الشريحة من صفحة المسجد على الموقع: تُحذف من هناك.",
                        "This slide comes from the mosque's page on the website: remove it there."
                    )
                )
            } else {
                // Only local slides can become selected. Online ones never reach this branch, so
                // they never get the highlight.
                setSelectedId(selected, slide.id)
            }
        }
    }
    Tile(150.dp, 100.dp, selectedId(selected) == slide.id, onClick) {
        if (slide.image) {
            // The thumbnail loads off composition, keyed on the slide id. Until it arrives the
            // value is null and the tile shows nothing. A different id restarts the load.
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
        val until = slide.until
        if (until != null) {
            // The date is force-unwrapped, so callers must pass a non-null date whenever any slide
            // has an end date. The same day decides both the label and its colour.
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

private fun addTextSlide(ctx: Context, lang: Lang, input: MutableState<String>, status: MutableState<String>) {
    // The input is cleared only after the store call returns. If adding throws, the typed text
    // stays in the field.
    SlideStore.addText(ctx, textInput(input), null)
    setTextInput(input, "")
    setStatus(status, tr(lang, "تمت إضافة النص.", "Text added."))
}

private fun launchGalleryAdd(
    scope: CoroutineScope,
    lang: Lang,
    ctx: Context,
    status: MutableState<String>,
    item: GalleryItem,
) {
    scope.launch { addGalleryItem(lang, ctx, item, status) }
}
