/*
 * Keeps the wallpaper media under the app's private files folder: one single image, a folder of
 * JPEG slides, and one video with a poster frame. Images from a content URI or an HTTP URL are
 * decoded at reduced size, recompressed as JPEG into a temporary file and renamed onto their
 * destination. Videos are copied to a temporary file, checked for a video track, given a poster
 * frame when one can be read, and renamed into place, with the outcome reported as a VideoResult.
 * The import and download functions switch to the IO dispatcher, so they must be called from a
 * coroutine.
 */
package bh.prayerclocks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WallpaperStore {

    // Longest side, in pixels, that imported images are downsampled to on decode.
    private const val MAX_SIDE = 2400

    // Free space (300 MB) that must remain after storing a video.
    private const val SPARE = 314_572_800L

    /**
     * Every path helper goes through this, so the wallpaper folder is created on demand before any
     * file inside it is used.
     */
    private fun dir(context: Context): File = File(context.filesDir, "wallpaper").apply { mkdirs() }

    // Single-image mode: one stored file.
    fun single(context: Context): File = File(dir(context), "image.jpg")

    // Slideshow mode: a folder of slides, sorted by name.
    fun slidesDir(context: Context): File = File(dir(context), "slides").apply { mkdirs() }

    /**
     * Names are compared as strings, so "m10.jpg" sorts before "m9.jpg". A folder that cannot be
     * listed yields an empty list instead of null.
     */
    fun slides(context: Context): List<File> =
        slidesDir(context).listFiles { f -> f.name.endsWith(".jpg") }?.sortedBy { it.name }
            ?: emptyList()

    /**
     * The slide name comes from the media id, so importing the same id again overwrites that slide
     * rather than adding a second one.
     */
    fun slideFor(context: Context, mediaId: Long): File =
        File(slidesDir(context), "m$mediaId.jpg")

    fun video(context: Context): File = File(dir(context), "video.mp4")

    fun videoPoster(context: Context): File = File(dir(context), "video.jpg")

    suspend fun importVideo(context: Context, uri: Uri): VideoResult =
        withContext(Dispatchers.IO) {
            // The copy lands in a temporary file, so the installed video is not touched until
            // installVideo renames the new one over it.
            val tmp = File(dir(context), "video.tmp")
            runCatching {
                // A length of -1 means the size is unknown, and the space check is skipped. For
                // example, with 1 GB usable, anything over 1 GB minus 300 MB (about 700 MB) gets
                // NO_SPACE before any copying starts.
                val length = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
                if (length > 0L && length > context.filesDir.usableSpace - SPARE) {
                    return@runCatching VideoResult.NO_SPACE
                }
                val input = context.contentResolver.openInputStream(uri)
                    ?: return@runCatching VideoResult.FAILED
                input.use { i -> tmp.outputStream().use { i.copyTo(it, 65_536) } }
                installVideo(context, tmp)
            }.getOrElse { e -> failedVideo(tmp, e) }
        }

    suspend fun downloadVideo(context: Context, url: String): VideoResult =
        withContext(Dispatchers.IO) {
            val tmp = File(dir(context), "video.tmp")
            runCatching {
                val conn = (URL(url.trim()).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                }
                // This is -1 when the server sends no length, so the copy proceeds, and a full
                // disk then shows up as an exception that failedVideo handles.
                val length = conn.contentLengthLong
                if (length > 0L && length > context.filesDir.usableSpace - SPARE) {
                    conn.disconnect()
                    return@runCatching VideoResult.NO_SPACE
                }
                conn.run { inputStream.use { i -> tmp.outputStream().use { i.copyTo(it, 65_536) } }; disconnect() }
                installVideo(context, tmp)
            }.getOrElse { e -> failedVideo(tmp, e) }
        }

    // Removes the partial copy and reports a full disk separately from other failures.
    private fun failedVideo(tmp: File, e: Throwable): VideoResult {
        tmp.delete()
        // A write that runs out of disk throws an IOException whose message contains ENOSPC, so it
        // is reported like the size pre-check.
        if (e is IOException && e.message?.contains("ENOSPC") == true) return VideoResult.NO_SPACE
        return VideoResult.FAILED
    }

    /**
     * The track check runs first, so a non-video download never replaces the current video or
     * poster. The old poster is deleted before the new frame is saved, so a video with no readable
     * frame is left with no poster.
     */
    private fun installVideo(context: Context, tmp: File): VideoResult {
        if (!hasVideoTrack(tmp)) {
            tmp.delete()
            return VideoResult.NOT_A_VIDEO
        }
        val poster = videoPoster(context).apply { delete() }
        videoFrame(tmp)?.let { save(it, poster) }
        val dest = video(context).apply { delete() }
        return if (tmp.renameTo(dest)) VideoResult.OK else VideoResult.FAILED
    }

    /**
     * Any track whose MIME type starts with "video/" counts. An audio-only file, or any file the
     * extractor cannot open, returns false.
     */
    private fun hasVideoTrack(file: File): Boolean {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.path)
            (0 until extractor.trackCount).any {
                extractor.getTrackFormat(it).getString("mime")?.startsWith("video/") == true
            }
        } catch (e: Exception) {
            false
        } finally {
            runCatching { extractor.release() }
        }
    }

    /**
     * Times are in microseconds. If both frame attempts fail, or the retriever cannot open the
     * file, the result is null. On API 27 and up the frame is scaled to fit within 1280 by 720.
     */
    private fun videoFrame(file: File): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            // Try a frame one second in, then the very first frame.
            listOf(1_000_000L, 0L).firstNotNullOfOrNull { time ->
                runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        retriever.getScaledFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 1280, 720)
                    } else {
                        retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    }
                }.getOrNull()
            }
        } catch (e: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    suspend fun importImage(context: Context, uri: Uri, dest: File): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                // A failed decode returns false without writing, and any thrown exception also
                // becomes false.
                save(decodeScaled(context, uri, MAX_SIDE) ?: return@runCatching false, dest)
            }.getOrDefault(false)
        }

    suspend fun downloadImage(context: Context, url: String, dest: File): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                // The download goes to a fixed cache file and then goes through importImage, so
                // downloaded and picked images are scaled and saved the same way.
                val tmp = File(context.cacheDir, "download.img")
                (URL(url.trim()).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    instanceFollowRedirects = true
                }.run { inputStream.use { i -> tmp.outputStream().use { i.copyTo(it) } }; disconnect() }
                val ok = importImage(context, Uri.fromFile(tmp), dest)
                tmp.delete()
                ok
            }.getOrDefault(false)
        }

    /**
     * The bitmap is recycled after compressing, so callers must not use it once save returns.
     */
    private fun save(bmp: Bitmap, dest: File): Boolean {
        // Write to a temporary file first, then rename it over dest.
        val tmp = File(dest.parentFile, "${dest.name}.tmp")
        val compressed = tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        bmp.recycle()
        // The image is compressed into the .tmp file first, so a failed compress never leaves a
        // half-written dest; it returns false instead.
        return compressed && tmp.renameTo(dest)
    }

    /**
     * On API 28 and up, an image of 4000 by 3000 with maxSide 2400 gets s = 0.6 and decodes at
     * 2400 by 1800. Images already within maxSide keep their size. A software-backed bitmap is
     * requested rather than a hardware one.
     */
    fun decodeScaled(context: Context, uri: Uri, maxSide: Int): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val src = ImageDecoder.createSource(context.contentResolver, uri)
            return ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
                val side = maxOf(info.size.width, info.size.height)
                if (side > maxSide) {
                    val s = maxSide.toFloat() / side
                    decoder.setTargetSize(
                        (info.size.width * s).toInt().coerceAtLeast(1),
                        (info.size.height * s).toInt().coerceAtLeast(1),
                    )
                }
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Sampling only halves, so the result can stay above maxSide. For example, 5000 px gives
        // 5000/2 = 2500, which is at least 2400, so sample becomes 2; then 5000/4 = 1250 stops the
        // loop, and the decode is about 2500 px. If the bounds pass fails, the dimensions are -1
        // and sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(
                it,
                null,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        }
    }

    /**
     * This uses the same power-of-two sampling as the older-API path of decodeScaled, but reads a
     * file path. A missing file returns null.
     */
    fun decodeFile(file: File, maxSide: Int): Bitmap? {
        if (!file.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }

    /**
     * The caller's sample is applied directly as inSampleSize, with no bounds pass.
     */
    fun decodeTheme(context: Context, res: Int, sample: Int): Bitmap? =
        BitmapFactory.decodeResource(
            context.resources,
            res,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )

    /**
     * OK means the new video is installed. NO_SPACE comes from the size pre-check or an ENOSPC
     * write error. NOT_A_VIDEO means no video track was found. FAILED covers every other failure.
     */
    enum class VideoResult {
        OK,
        NO_SPACE,
        NOT_A_VIDEO,
        FAILED,
    }
}
