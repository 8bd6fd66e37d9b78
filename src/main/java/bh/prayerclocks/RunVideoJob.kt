package bh.prayerclocks

import androidx.compose.runtime.MutableState

/**
 * Run one of the potentially-slow video operations (copying a picked clip, or downloading an
 * online one), showing a status line while it works and reporting the outcome. On success the
 * new clip becomes the active background.
 */
internal suspend fun runVideoJob(
    lang: Lang,
    job: suspend () -> WallpaperStore.VideoResult,
    onFiles: () -> Unit,
    onWp: (WallpaperSettings) -> Unit,
    wp: WallpaperSettings,
    busy: MutableState<Boolean>,
    message: MutableState<String?>
) {
    // Set busy before the slow job starts, so the UI reflects it for the whole copy or download.
    busy.value = true
    message.value = tr(lang, "جارٍ نسخ الفيديو… قد يستغرق ذلك دقيقة.", "Copying the video… this can take a minute.")
    val result = job()
    busy.value = false
    // With no else branch, every VideoResult needs its own message here.
    message.value = when (result) {
        WallpaperStore.VideoResult.OK -> tr(lang, "تم تعيين الفيديو خلفيةً.", "Video set as the background.")
        WallpaperStore.VideoResult.NO_SPACE -> tr(lang, "لا توجد مساحة كافية على الجهاز لهذا الفيديو.", "There isn't enough space on the device for this video.")
        WallpaperStore.VideoResult.NOT_A_VIDEO -> tr(lang, "هذا الملف ليس فيديو يمكن عرضه.", "That file isn't a video that can be shown.")
        WallpaperStore.VideoResult.FAILED -> tr(lang, "تعذّر نسخ الفيديو. حاول مرة أخرى.", "Couldn't copy the video. Please try again.")
    }
    // Only a successful job refreshes the file list and switches to video; failures leave the
    // current background untouched.
    if (result == WallpaperStore.VideoResult.OK) {
        onFiles()
        onWp(wp.copy(mode = WallpaperMode.VIDEO))
    }
}
