package bh.prayerclocks

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Two items are equal only when both id and uri match.
 */
data class GalleryItem(val id: Long, val uri: Uri) {
    /** Writes the picture into [file] as a JPEG; throws when it can't be read. */
    suspend fun download(context: Context, file: File) =
        check(WallpaperStore.importImage(context, uri, file)) { "Couldn't read $uri" }
}
