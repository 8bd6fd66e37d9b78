/*
 * Copies a picked gallery picture into the slide store and shows progress, then the result, in one
 * bilingual message state.
 */
package bh.prayerclocks

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun addPickedSlide(lang: Lang, context: Context, item: GalleryItem, message: MutableState<String>) {
    message.value = tr(lang, "جارٍ إضافة الصورة…", "Adding the picture…")
    val added = SlideStore.addFromUri(context, item.uri)
    // A non-null result from addFromUri means success.
    message.value = if (added != null) tr(lang, "تمت إضافة الصورة.", "Picture added.") else tr(lang, "تعذّر فتح الصورة.", "Couldn't open that picture.")
}
