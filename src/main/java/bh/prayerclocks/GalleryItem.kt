package bh.prayerclocks

import android.net.Uri

/**
 * Two items are equal only when both id and uri match.
 */
data class GalleryItem(val id: Long, val uri: Uri)
