/*
 * Stores slides as a JSON index plus one full-size JPEG and one thumbnail JPEG per image slide,
 * all in a "slides" folder under app storage. Reads parse the whole index. Each change reads the
 * list, builds a new one and rewrites the index through a temporary file, then bumps a revision
 * flow that screens observe. Byte and URI imports decode on the IO dispatcher and end in
 * addBitmap. Methods marked synchronized lock on this object, so their read-modify-write steps do
 * not interleave.
 */
package bh.prayerclocks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.UUID

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject

object SlideStore {

    /**
     * Bumped on every change so screens showing slides can reload.
     */
    private val _revision = MutableStateFlow(0)
    /**
     * Read-only view of the counter. Both write and changed increment it, so collectors reload
     * after any change.
     */
    val revision: StateFlow<Int> = _revision

    /**
     * mkdirs runs on every call, so later writes find the folder even on first use.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, "slides").apply { mkdirs() }

    private fun index(context: Context) = File(dir(context), "slides.json")

    fun image(context: Context, id: String) = File(dir(context), "$id.jpg")
    fun thumb(context: Context, id: String) = File(dir(context), "$id-t.jpg")

    @Synchronized
    fun all(context: Context): List<Slide> = runCatching {
        val f = index(context)
        // No index file yet means no slides.
        if (!f.exists()) return@runCatching emptyList()
        val arr = JSONArray(f.readText())
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Slide(
                id = o.getString("id"),
                image = o.optString("kind") == "image",
                text = o.optString("text"),
                added = o.optLong("added"),
                until = o.optString("until").takeIf { s -> s.isNotEmpty() }
                    ?.let { s -> runCatching { LocalDate.parse(s) }.getOrNull() },
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Bumps the revision without writing anything, so screens can be told to reload.
     */
    fun changed() { _revision.value = _revision.value + 1 }

    /** The stored slides, followed by the mosque's online ones. */
    fun everything(context: Context, mosqueId: String?): List<Slide> =
        all(context) + OnlineSlides.slides(context, mosqueId)

    /**
     * Keeps slides active on the day and drops image slides whose JPEG is not on disk under this
     * store's folder.
     */
    fun active(context: Context, day: LocalDate, mosqueId: String?): List<Slide> =
        everything(context, mosqueId).filter { s ->
            s.activeOn(day) && (!s.image || image(context, s.id).exists())
        }

    /** Commit one change and tell the screens. */
    @Synchronized private fun write(context: Context, slides: List<Slide>) {
        val arr = JSONArray()
        for (s in slides) arr.put(JSONObject()
            .put("id", s.id)
            .put("kind", if (s.image) "image" else "text")
            .put("text", s.text)
            .put("added", s.added)
            .put("until", s.until?.toString() ?: "")
        )
        // Writing to a temporary file and renaming it over the index replaces the index in one
        // step.
        val tmp = File(dir(context), "slides.json.tmp")
        tmp.writeText(arr.toString(1))
        tmp.renameTo(index(context))
        _revision.value = _revision.value + 1
    }

    /**
     * Twelve hex characters taken from a random UUID with its dashes removed.
     */
    private fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(12)

    // ─── adding ───────────────────────────────────────────────────────────

    @Synchronized
    fun addText(context: Context, text: String, until: LocalDate? = null): Slide? {
        // Text is trimmed and capped at 600 characters. Blank text returns null and writes
        // nothing.
        val clean = text.trim().take(600)
        if (clean.isEmpty()) return null
        val s = Slide(newId(), image = false, text = clean,
            added = System.currentTimeMillis(), until = until)
        write(context, all(context) + s)
        return s
    }

    /** Save a bitmap as an image slide, with its thumbnail. */
    @Synchronized
    fun addBitmap(context: Context, bmp: Bitmap, caption: String, until: LocalDate?): Slide {
        val id = newId()
        // Both JPEGs are written before the index entry is added.
        saveJpeg(scaled(bmp, MAX_SIDE), image(context, id), QUALITY)
        saveJpeg(scaled(bmp, THUMB_SIDE), thumb(context, id), THUMB_QUALITY)
        // Captions are trimmed and capped at 120 characters.
        val s = Slide(id, image = true, text = caption.trim().take(120),
            added = System.currentTimeMillis(), until = until)
        write(context, all(context) + s)
        return s
    }

    /**
     * Decode raw image bytes into an image slide. The image is subsampled
     * while decoding and turned upright according to its EXIF orientation.
     */
    suspend fun addImageBytes(context: Context, bytes: ByteArray,
                              caption: String, until: LocalDate?): Slide? =
        withContext(Dispatchers.IO) {
            runCatching {
                // With inJustDecodeBounds set, only the dimensions are read. No pixels are
                // allocated.
                val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
                // Bytes that do not decode as an image give null.
                if (probe.outWidth <= 0 || probe.outHeight <= 0) return@runCatching null
                var sample = 1
                // Doubles the sample while halving still leaves the longer side at or above
                // MAX_SIDE. For 8000×6000, 4000 and 2000 pass but 1000 does not, so the sample is
                // 4 and the decode is about 2000×1500, which addBitmap scales to 1920×1440.
                while (max(probe.outWidth, probe.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
                val bmp = BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?: return@runCatching null
                // EXIF orientation as clockwise degrees
                val degrees = runCatching {
                    // Flipped or transposed orientations fall through to 0, so only pure rotations
                    // are corrected.
                    when (ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                }.getOrDefault(0f)
                val rotated = if (degrees != 0f) {
                    // A 90 or 270 degree turn swaps width and height. The true flag applies
                    // filtering.
                    Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
                        Matrix().apply { postRotate(degrees) }, true)
                } else bmp
                addBitmap(context, rotated, caption, until)
            }.getOrNull()
        }

    /** Decode an image from a URI into an image slide. */
    suspend fun addFromUri(context: Context, uri: Uri,
                           until: LocalDate? = null): Slide? =
        withContext(Dispatchers.IO) {
            runCatching {
                // A null decode result gives a null slide.
                val bmp = WallpaperStore.decodeScaled(context, uri, MAX_SIDE)
                    ?: return@runCatching null
                addBitmap(context, bmp, caption = "", until = until)
            }.getOrNull()
        }

    @Synchronized
    fun delete(context: Context, id: String): Boolean {
        val all = all(context)
        // An unknown id returns false and touches no files.
        if (all.none { it.id == id }) return false
        // Text slides have no files, so these deletes simply find nothing.
        image(context, id).delete()
        thumb(context, id).delete()
        write(context, all.filter { it.id != id })
        return true
    }

    /** Set or clear a slide's end date. */
    @Synchronized
    fun setUntil(context: Context, id: String, until: LocalDate?): Boolean {
        val all = all(context)
        if (all.none { it.id == id }) return false
        // Only the end date changes. The id, text and added time are kept.
        write(context, all.map { if (it.id == id) it.copy(until = until) else it })
        return true
    }

    /** Ends [slide] on [today]: it shows today and is gone from tomorrow. */
    fun setExpiresOn(context: Context, slide: Slide, today: LocalDate) = setUntil(context, slide.id, today)

    /** The slide's thumbnail, or its picture scaled down when it has none. */
    fun thumbnail(context: Context, slide: Slide): ImageBitmap? = loadThumbnailBitmap(context, slide)
        ?: WallpaperStore.decodeFile(image(context, slide.id), THUMB_SIDE)?.asImageBitmap()

    /** Deletes slides whose end date passed more than a week ago. */
    fun cleanUp(context: Context, today: LocalDate) {
        // A slide ending on day D is deleted from D plus 8 onward. Each deletion rewrites the
        // index once.
        for (s in all(context)) {
            val u = s.until ?: continue
            if (u.plusDays(7).isBefore(today)) delete(context, s.id)
        }
    }

    /**
     * Longest stored edge. It also sets the subsampling threshold in addImageBytes.
     */
    private const val MAX_SIDE = 1920
    private const val THUMB_SIDE = 360
    private const val QUALITY = 88
    private const val THUMB_QUALITY = 80

    /**
     * Returns the same bitmap when it already fits. Otherwise it scales both sides by maxSide over
     * the longer side, so 4000×3000 at 1920 becomes 1920×1440. Each side is kept at least 1 pixel.
     */
    private fun scaled(bmp: Bitmap, maxSide: Int): Bitmap {
        val side = max(bmp.width, bmp.height)
        if (side <= maxSide) return bmp
        val f = maxSide.toFloat() / side
        return Bitmap.createScaledBitmap(
            bmp, (bmp.width * f).toInt().coerceAtLeast(1),
            (bmp.height * f).toInt().coerceAtLeast(1), true)
    }

    private fun saveJpeg(bmp: Bitmap, dest: File, quality: Int) {
        // The temporary file sits beside the target, so the rename stays within one folder.
        val tmp = File(dest.parentFile, "${dest.name}.tmp")
        FileOutputStream(tmp).use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        tmp.renameTo(dest)
    }
}
