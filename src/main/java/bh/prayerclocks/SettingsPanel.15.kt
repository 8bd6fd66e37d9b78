package bh.prayerclocks

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
private fun VideoPicker(
    lang: Lang,
    settings: WallpaperSettings,
    onSettingsChange: (WallpaperSettings) -> Unit,
    onPickFromFiles: () -> Unit,
) {
    val context = LocalContext.current
    // The scope is tied to this composable, so an import still running when the picker leaves the
    // screen is cancelled along with it.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }

    // Runs an import in [scope], flipping [busy] around it and showing the result.
    val launch: (suspend () -> String?) -> Job = { action ->
        scope.launch {
            // busy is raised before the import runs and lowered after it, which greys out Remove
            // and Download for the whole import; the result replaces any earlier message, and a
            // null result hides it.
            busy.value = true
            message.value = action()
            busy.value = false
        }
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
    // This is checked on every recomposition, so the row disappears once the file is deleted and
    // the screen redraws.
    if (WallpaperStore.video(context).exists()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr(lang, "الفيديو الحالي محفوظ في التطبيق.",
                    "The current video is kept in the app."),
                color = PANEL_DIM,
            )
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
        // The placeholder starts with a left-to-right mark so the link reads left to right even in
        // the Arabic layout.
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
        // The download uses the link as it stands at the moment of the click.
        TextButton(
            onClick = { launch { WallpaperStore.downloadVideo(context, settings.videoUrl) } },
            enabled = !busy.value && settings.videoUrl.isNotBlank(),
        ) { Text(tr(lang, "تحميل", "Download"), fontSize = 17.sp) }
    }
    message.value?.let { Text(it, color = PANEL_ACCENT, fontSize = 15.sp) }

    // From the device's videos and from a USB stick.
    Text(
        tr(lang,
            "أو من فيديوهات الجهاز وذاكرة USB",
            "Or from the device's videos and USB stick"),
        modifier = Modifier.padding(top = 12.dp),
    )
    // A pick made while busy is dropped rather than queued.
    Gallery(
        lang = lang,
        filter = { false },
        multiSelect = true,
        onPick = { item ->
            if (!busy.value) launch { WallpaperStore.importVideo(context, item) }
        },
    )
}
