package bh.prayerclocks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SlidePicker(
    lang: Lang, settings: WallpaperSettings,
    onWp: (WallpaperSettings) -> Unit, onFiles: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // ids الصور الموجودة الآن في مجلد العرض، تُقرأ مرة عند الفتح.
    val slides = remember {
        // File names of the form "m<id>.jpg" give their id, so "m42.jpg" gives 42; other names are
        // dropped, and the set merges duplicates.
        mutableStateOf(
            WallpaperStore.slides(context)
                .mapNotNull { it.name.removePrefix("m").removeSuffix(".jpg").toLongOrNull() }
                .toSet()
        )
    }
    val flag = remember { mutableStateOf(false) }
    Text(tr(lang, "تغيير الصورة كل", "Change the picture every"))
    Row(verticalAlignment = Alignment.Top) {
        // Each option's click lambda is keyed on settings and onWp, so a settings change rebuilds
        // it instead of writing back an older settings value.
        SLIDE_MINUTES.forEach { minutes ->
            val pick = remember(onWp, settings, minutes) {
                { setSlideMinutes(onWp, settings, minutes) }
            }
            Row(
                modifier = Modifier.clickable(onClick = pick).padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onClick null, the whole row is the only click target.
                RadioButton(selected = settings.slideMinutes == minutes, onClick = null)
                Text(
                    localDigits(minutes.toString()) + " " + Texts.minutesUnit(lang),
                    fontSize = 17.sp,
                )
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            tr(
                lang,
                "في العرض: " + localDigits(selectedSlides(slides).size.toString()) + " صورة",
                "In the show: " + selectedSlides(slides).size + " pictures",
            ),
            color = PANEL_DIM,
        )
        // The slides holder lives as long as this composable, so it needs no key here.
        val clear = remember(context, onFiles) {
            { clearSlides(context, onFiles, slides) }
        }
        TextButton(onClick = clear, enabled = selectedSlides(slides).isNotEmpty()) {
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
    // This has no keys because it reads the slides state on every call.
    val marked = remember { { item: GalleryItem -> selectedSlides(slides).contains(item.id) } }
    // Keyed on settings, so a toggle never applies a stale settings value.
    val pick = remember(context, onFiles, scope, settings, onWp) {
        { item: GalleryItem ->
            toggleSlide(context, onFiles, scope, flag, slides, settings, onWp, item)
        }
    }
    Gallery(lang, marked, false, pick)
}
