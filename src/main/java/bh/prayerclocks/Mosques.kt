package bh.prayerclocks

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundled mosque dataset read from assets/mosques/mosques.json.
 *
 * Each entry is an array indexed: 0 nameAr, 1 nameEn, 2 lat, 3 lng, 4 areaAr,
 * 5 areaEn, 6 type ("jami" or not), 7 iqama minutes (null = none), 8, 10, 11
 * and 13 optional strings, 9 present or null, 12 image key (null = none),
 * 14 fixed times (["HH:MM", x5]).
 */
object Mosques {

    /** Default mosque selection. */
    const val DEFAULT_ID = "9f8b9d684a8e0bab0499b8e2"

    @Volatile private var cached: List<Mosque>? = null

    /**
     * Double-checked locking: the volatile read skips the lock once loaded, and the re-check
     * inside the lock means two racing callers parse the asset only once.
     */
    fun all(context: Context): List<Mosque> = cached ?: synchronized(this) {
        cached ?: parse(
            context.assets.open("mosques/mosques.json")
                .bufferedReader().use { it.readText() }
        ).also { cached = it }
    }

    fun parse(json: String): List<Mosque> {
        val arr = JSONObject(json).getJSONArray("mosques")
        return List(arr.length()) { i ->
            val m = arr.getJSONArray(i)
            // An empty image key counts as none, so the id falls back to "n" plus the index, which
            // changes if entries are reordered.
            val imageKey = if (m.isNull(12)) null else m.optString(12).ifEmpty { null }
            Mosque(
                imageKey ?: "n$i",   // id: image key, else the index
                m.optString(0),      // nameAr
                m.optString(1),      // nameEn
                m.optString(4),      // areaAr
                m.optString(5),      // areaEn
                m.optString(6) == "jami",
                m.opt(7)?.let { it as? JSONArray }?.let { a ->
                    List(a.length()) { k -> a.optInt(k) }
                },
                !m.isNull(9),
                imageKey != null,    // hasPicture
                m.optDouble(2).takeIf { !it.isNaN() },   // lat
                m.optDouble(3).takeIf { !it.isNaN() },   // lng
                if (m.isNull(10)) "" else m.optString(10),
                if (m.isNull(11)) "" else m.optString(11),
                if (m.isNull(13)) "" else m.optString(13),
                if (m.isNull(8)) "" else m.optString(8),
                parseFixed(m.optJSONArray(14)),
            )
        }
    }

    // Five "HH:MM" cells as minutes after midnight; a missing or unparseable
    // cell gives -1.
    private fun parseFixed(times: JSONArray?): List<Int> = List(5) { p ->
        val cell = if (times == null || times.isNull(p)) "" else times.optString(p)
        // Non-numeric pieces are dropped, so "6:05" gives 365, while "6" or "6:05:00" gives -1.
        val parts = cell.split(':').mapNotNull { it.toIntOrNull() }
        if (parts.size == 2) parts[0] * 60 + parts[1] else -1
    }

    /**
     * If ids repeat, the first match in file order wins.
     */
    fun byId(context: Context, id: String?): Mosque? = all(context).firstOrNull { it.id == id }

    /**
     * Stores a seed mosque as the selection, including its iqama prefs,
     * unless a "mosqueId" is already stored. An empty seed id disables this.
     */
    fun seedFirstMosque(context: Context, prefs: SharedPreferences) {
        val seedId = ""
        // Any stored mosqueId, including one the user picked, stops seeding.
        if (seedId.isEmpty() || prefs.contains("mosqueId")) return
        val m = byId(context, seedId) ?: return
        val lang = if (prefs.getString("lang", "ar") == "en") Lang.EN else Lang.AR
        // commit() writes synchronously, so the values are on disk when this returns.
        prefs.edit().apply {
            putString("mosqueId", m.id)
            putString("title", m.title(lang))
            putString("style", "classic")
            putBoolean("slidesOn", true)
            // Keys are suffixed per prayer index. With no settings, the iqama keys are left unset.
            m.iqamaSettings()?.forEachIndexed { i, s ->
                putBoolean("iqamaFixed$i", s.fixed)
                putInt("iqamaRel$i", s.relativeMinutes)
                putInt("iqamaFix$i", s.fixedMinutes)
            }
        }.commit()
    }

    /**
     * Searchable cut of [list]: a blank query returns [list] unchanged; a
     * non-blank query drops non-matches and ranks name-prefix > name-substring > area.
     */
    fun search(list: List<Mosque>, query: String): List<Mosque> {
        val q = normalize(query)
        if (q.isEmpty()) return list
        return list.mapNotNull { m ->
            val rank = run {
                val names = listOf(normalize(m.nameAr), normalize(m.nameEn),
                    normalize(m.title(Lang.AR)))
                when {
                    // A query matching at the start of a name, or after a space, counts as a
                    // prefix match.
                    names.any { it.startsWith(q) || it.contains(" $q") } -> 0
                    names.any { it.contains(q) } -> 1
                    normalize(m.areaAr).contains(q) || normalize(m.areaEn).contains(q) -> 2
                    else -> null
                }
            }
            // sortedBy is stable, so equal ranks keep the input order.
            rank?.let { it to m }
        }.sortedBy { it.first }.map { it.second }
    }

    /** Arabic-letter folding (hamza/alef, taa-marbuta/haa, ya) + case and
     *  mark folding so "ابو" finds "أبو …" and "ابو…". */
    fun normalize(s: String): String = buildString {
        for (ch in s.lowercase()) {
            when {
                ch == 'أ' || ch == 'إ' || ch == 'آ' || ch == 'ٱ' -> append('ا')
                ch == 'ة' -> append('ه')
                ch == 'ى' -> append('ي')
                ch in '\u064B'..'\u0652' || ch == 'ـ' -> {} // strip marks/tatweel
                else -> append(ch)
            }
        }
    }.trim()

    /** Decoded mosque picture, subsampled to about [maxPx]; null when the
     *  mosque has none or decoding fails. The png under mosques/icons/ is
     *  preferred over the jpg thumb when [preferIcon] is set and it exists. */
    fun picture(context: Context, mosque: Mosque, maxPx: Int,
                preferIcon: Boolean = true): ImageBitmap? {
        if (!mosque.hasPicture) return null
        val icon = "mosques/icons/${mosque.id}.png"
        // Opening the asset is the existence probe; on failure the jpg thumb is used.
        val path = if (preferIcon && runCatching { context.assets.open(icon).close() }.isSuccess)
            icon else "mosques/thumbs/${mosque.id}.jpg"

        return runCatching {
            // The first pass reads only the dimensions and allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.assets.open(path)
                .use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // halve only while the next size still covers maxPx
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
            // The asset is reopened because the first stream was consumed.
            context.assets.open(path)
                .use { BitmapFactory.decodeStream(it,
                    null, BitmapFactory.Options().apply { inSampleSize = sample }) }
                ?.asImageBitmap()
        }.getOrNull()
    }

    /** True when an icon asset exists for [mosque]. */
    fun hasIcon(context: Context, mosque: Mosque): Boolean =
        runCatching { context.assets.open("mosques/icons/${mosque.id}.png").close() }.isSuccess
}
