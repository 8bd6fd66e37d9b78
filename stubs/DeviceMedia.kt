// Stand-in for the device's media store and Downloads (authority "media") under Robolectric: it lists
// the pictures and videos a run or test hands it, newest first, serves their bytes from those files,
// makes a video's thumbnail from a frame of the clip, and keeps what the app writes to Downloads in
// files of its own. Register it with
// Robolectric.setupContentProvider(DeviceMedia::class.java, "media").
package bh.prayerclocks

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files

class DeviceMedia : ContentProvider() {
    private class Row(val id: Long, val collection: String, val name: String, val file: File, val modified: Long)

    companion object {
        private val rows = mutableListOf<Row>()
        private val downloads: File by lazy { Files.createTempDirectory("downloads").toFile() }

        /** Adds [file] to "images" or "video"; later additions count as newer. */
        @Synchronized fun add(collection: String, file: File): Long {
            val id = (rows.maxOfOrNull { it.id } ?: 0) + 1
            rows += Row(id, collection, file.name, file, id)
            return id
        }

        @Synchronized fun clear() = rows.clear()

        /** The file saved in Downloads under [name], if any. */
        @Synchronized fun download(name: String): File? =
            rows.lastOrNull { it.collection == "downloads" && it.name == name }?.file
    }

    override fun onCreate() = true

    // content://media/external/images/media[/id], …/video/media[/id], …/downloads[/id]
    private fun collection(uri: Uri) = uri.pathSegments.getOrNull(1) ?: ""
    private fun row(uri: Uri) = synchronized(DeviceMedia) {
        rows.firstOrNull { it.id == uri.lastPathSegment?.toLongOrNull() && it.collection == collection(uri) }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        val id = uri.lastPathSegment?.toLongOrNull()
        val found = synchronized(DeviceMedia) {
            rows.filter { it.collection == collection(uri) && (id == null || it.id == id) }
                .filter { selection == null || (selection.startsWith(MediaStore.MediaColumns.DISPLAY_NAME) && it.name == args?.get(0)) }
                .sortedByDescending { it.modified }
        }
        return MatrixCursor(columns).apply {
            for (r in found) addRow(columns.map { c ->
                when (c) {
                    MediaStore.MediaColumns._ID -> r.id
                    MediaStore.MediaColumns.DISPLAY_NAME -> r.name
                    MediaStore.MediaColumns.DATE_MODIFIED -> r.modified
                    MediaStore.MediaColumns.SIZE -> r.file.length()
                    MediaStore.MediaColumns.MIME_TYPE -> type(r)
                    else -> null
                }
            })
        }
    }

    private fun type(r: Row) = when (r.collection) {
        "images" -> "image/" + if (r.name.endsWith(".png")) "png" else "jpeg"
        "video" -> "video/mp4"
        else -> "application/octet-stream"
    }

    override fun getType(uri: Uri): String? = row(uri)?.let(::type)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = synchronized(DeviceMedia) {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        val id = (rows.maxOfOrNull { it.id } ?: 0) + 1
        rows += Row(id, collection(uri), name, File(downloads, "$id-$name"), id)
        ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val r = row(uri) ?: throw FileNotFoundException("$uri")
        if (mode.contains('w')) r.file.writeBytes(ByteArray(0))
        return ParcelFileDescriptor.open(r.file, ParcelFileDescriptor.parseMode(mode))
    }

    // A video asked for as a picture (its thumbnail): the clip's first frame as a JPEG.
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        val r = row(uri)
        if (r?.collection != "video" || !mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        val retriever = MediaMetadataRetriever()
        val frame = try {
            retriever.setDataSource(r.file.path)
            retriever.getFrameAtTime(0)
        } finally {
            retriever.release()
        } ?: throw FileNotFoundException("$uri has no frame")
        val thumb = File.createTempFile("thumb", ".jpg").apply { deleteOnExit() }
        thumb.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, thumb.length())
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
