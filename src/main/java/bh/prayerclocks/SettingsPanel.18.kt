package bh.prayerclocks

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

// Lists the device's pictures or videos as tiles and lets the user pick one.
// Asks for the read permission first when it has not been granted yet.
@Composable
private fun Gallery(
    lang: Lang,
    selected: (GalleryItem) -> Boolean,
    videos: Boolean = false,
    onPick: (GalleryItem) -> Unit,
) {
    val context = LocalContext.current
    // Before Android 13 one storage permission covers all media. From Android 13 on, pictures and
    // videos each need their own permission.
    val permission = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ->
            Manifest.permission.READ_EXTERNAL_STORAGE
        videos -> Manifest.permission.READ_MEDIA_VIDEO
        else   -> Manifest.permission.READ_MEDIA_IMAGES
    }
    // Checked once when first composed. After that, only the permission request's result changes
    // it.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant flips the state, which recomposes straight into the listing.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted = it }

    if (!granted) {
        TextButton(onClick = { launcher.launch(permission) }) {
            Text(
                tr(
                    lang,
                    if (videos) "عرض فيديوهات الجهاز" else "عرض صور الجهاز",
                    if (videos) "Show the device's videos" else "Show the device's pictures",
                ),
                fontSize = 17.sp,
            )
        }
        // Nothing is listed until the permission is granted.
        return
    }

    // Null means the listing is still loading, which is kept apart from an empty list. Changing
    // videos restarts the load.
    val items by produceState<List<GalleryItem>?>(null, videos) {
        value = listGallery(context, videos = videos)
    }
    // A local copy lets the null check smart-cast, which the delegated property does not allow.
    val list = items
    if (list == null) {
        Text(tr(lang, "جارٍ التحميل…", "Loading…"), color = PANEL_DIM)
    } else if (list.isEmpty()) {
        Text(
            if (videos) tr(lang, "لا توجد فيديوهات على الجهاز.", "No videos on this device.")
            else tr(lang, "لا توجد صور على الجهاز.", "No pictures on this device."),
            color = PANEL_DIM,
        )
    } else {
        TileGrid(list.size, 150.dp) { i ->
            val item = items!![i]
            Tile(
                150.dp,
                100.dp,
                selected(item),
                { onPick(item) },
            ) {
                // Keyed on the item id, so a tile reloads only when its item changes. It stays
                // blank until the thumbnail arrives.
                val thumb by produceState<ImageBitmap?>(null, item.id) {
                    value = loadThumbnail(context, item, videos)
                }
                thumb?.let {
                    Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                if (videos) {
                    Text(
                        "▶",
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                        fontSize = 26.sp,
                    )
                }
            }
        }
    }
}
