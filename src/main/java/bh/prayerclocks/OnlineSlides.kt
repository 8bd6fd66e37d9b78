package bh.prayerclocks

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Synchronises a mosque's slides from the online slide board. The board is
 * mirrored as a whole set, keyed by the board's own slide id.
 *
 * Slide images are fetched as JPEGs and served locally.
 *
 * An online slide's expiry comes from the board ("until"), and one that stops
 * coming down is removed from disk. Mirrored slides are keyed "o_…".
 */
object OnlineSlides {
    /** The board's site; the JVM property "bh.prayerclocks.slides" points runs and tests elsewhere. */
    val SITE: String get() = System.getProperty("bh.prayerclocks.slides", "https://www.slideboard.example/slides/")

    /** How often the running app re-fetches a mosque's slides. */
    const val SYNC_MINUTES = 5L

    private const val PREFIX = "o_"

    /** The slide page, pre-pointed at a mosque. */
    fun pageUrl(mosqueId: String): String =
        SITE + "?m=" + URLEncoder.encode(mosqueId, "UTF-8")

    private val lock = Mutex()

    /** Syncs now, as the slides section's button asks. */
    suspend fun checkNow(context: Context, mosqueId: String) = sync(context, mosqueId)

    fun checkNowLabel(lang: Lang): String = tr(lang, "تحقق الآن", "Check now")

    /** Where the mirror stands ("never set up" / "up to date" / "no account" / "unreachable"). */
    private val _status = MutableStateFlow(OnlineStatus())
    val status: StateFlow<OnlineStatus> = _status

    private fun dir(context: Context): File = File(context.filesDir, "slides").apply { mkdirs() }
    private fun index(context: Context): File = File(dir(context), "online.json")

    /**
     * The on-disk mirror. Empty when nothing is mirrored, when `mosqueId` is null,
     * or when the disk belongs to another mosque.
     */
    fun slides(context: Context, mosqueId: String?): List<Slide> = runCatching {
        val f = index(context)
        if (mosqueId == null || !f.exists()) return@runCatching emptyList<Slide>()
        val json = JSONObject(f.readText())
        // optString gives "" for a missing mosque, which matches only an empty mosqueId.
        if (json.optString("mosque") != mosqueId) return@runCatching emptyList<Slide>()

        // Before any sync has run in this process, the status is seeded from
        // what the last sync recorded on disk.
        if (_status.value.state == OnlineState.NEVER) {
            // valueOf throws on an unknown state name, which the surrounding runCatching turns
            // into an empty list.
            _status.value = OnlineStatus(mosqueId, OnlineState.valueOf(json.optString("state", "OK")),
                json.optInt("count"), json.optLong("checkedAt"))
        }

        val arr = json.getJSONArray("slides")
        (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            Slide(
                id = PREFIX + s.getString("id"),
                image = s.optString("kind") == "image",
                text = s.optString("text"),
                added = 0,
                // Only a full yyyy-MM-dd date counts; anything else means no expiry.
                until = s.optString("until").takeIf { it.length == 10 }
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                online = true
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Mirrors the mosque's board to disk and updates [status].
     */
    suspend fun sync(context: Context, mosqueId: String) {
        withContext(Dispatchers.IO) {
            // One sync at a time, so two never share online.json.tmp or prune under each other.
            lock.withLock {
                val now = System.currentTimeMillis()
                val fetched = runCatching {
                    fetch(SITE + "data/${URLEncoder.encode(mosqueId, "UTF-8")}/slides.json")
                }
                val body = fetched.getOrNull()
                // Saving an empty board also prunes every mirrored image.
                if (body == null && fetched.exceptionOrNull() is NotFound) {
                    // A mosque that was never put online is not a broken connection.
                    save(context, mosqueId, JSONArray(), OnlineState.NOT_ENABLED, now)
                } else if (body == null) {
                    // The site cannot be reached: the mirror keeps what it last
                    // showed; only the status says why.
                    _status.value = _status.value.copy(mosque = mosqueId, state = OnlineState.ERROR, checkedAt = now)
                } else try {
                    // A body without "slides" is an empty board and clears the mirror.
                    val source = JSONObject(body).optJSONArray("slides") ?: JSONArray()
                    // Images are downloaded before the board is written. An image
                    // slide whose picture cannot be fetched is left out; its
                    // thumbnail is best-effort.
                    val slides = JSONArray()
                    for (i in 0 until source.length()) {
                        val s = source.getJSONObject(i)
                        // Keeping only letters and digits makes the id usable as a file name and
                        // URL segment; an id with none, such as "--", is skipped.
                        val id = s.optString("id").filter(Char::isLetterOrDigit)
                        if (id.isEmpty()) continue
                        // The mirror keeps the id its files are named by.
                        s.put("id", id)
                        if (s.optString("kind") == "image") {
                            val base = SITE + "data/" + URLEncoder.encode(mosqueId, "UTF-8") + "/$id"
                            val full = File(dir(context), "$PREFIX$id.jpg")
                            val thumb = File(dir(context), "$PREFIX$id-t.jpg")
                            // An existing file counts as complete because download only renames
                            // into place after a full copy, so a picture already on disk is never
                            // fetched again.
                            if (!full.exists() && !download("$base.jpg", full)) continue
                            // A failed thumbnail does not drop the slide.
                            if (!thumb.exists()) download("$base-t.jpg", thumb)
                        }
                        slides.put(s)
                    }
                    save(context, mosqueId, slides, OnlineState.OK, now)
                } catch (e: JSONException) {
                    // A body that is not a board, or a slide that is not an object, keeps the
                    // mirror as it was, like an unreachable site.
                    _status.value = _status.value.copy(mosque = mosqueId, state = OnlineState.ERROR, checkedAt = now)
                }
            }
        }
    }

    private fun save(context: Context, mosqueId: String, slides: JSONArray, state: OnlineState, now: Long) {
        // Prune what no longer backs a slide.
        val live = (0 until slides.length()).map {
            PREFIX + slides.getJSONObject(it).optString("id")
        }.toSet()
        dir(context).listFiles { f -> f.name.startsWith(PREFIX) && f.name.endsWith(".jpg") }
            ?.forEach { if (it.name.removeSuffix(".jpg").removeSuffix("-t") !in live) it.delete() }
        val json = JSONObject()
            .put("mosque", mosqueId).put("state", state.name).put("count", slides.length())
            .put("checkedAt", now).put("slides", slides)
        // Whether the board changed needs what was on disk before.
        val before = if (index(context).exists()) runCatching {
            JSONObject(index(context).readText())
        }.getOrNull() else null
        // Only a different mosque or slide list counts as a change; a new checkedAt or state alone
        // does not.
        val changed = before == null || before.optString("mosque") != mosqueId ||
            before.optJSONArray("slides")?.toString() != slides.toString()
        // Written atomically: a killed sync must never leave a board that does
        // not parse.
        val tmp = File(dir(context), "online.json.tmp")
        tmp.writeText(json.toString())
        tmp.renameTo(index(context))
        _status.value = OnlineStatus(mosqueId, state, slides.length(), now)
        // Only on a real change, so an unchanged board is not reloaded.
        if (changed) SlideStore.changed()
    }

    private class NotFound : Exception()

    /**
     * The body of [url]. A 404 throws [NotFound], meaning the mosque is not
     * published online; any other non-200 answer is a failure.
     */
    private fun fetch(url: String): String {
        // Cache-buster that changes once a minute.
        val c = URL("$url?t=${System.currentTimeMillis() / 60000}").openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 20000; c.useCaches = false
        try {
            // Reading responseCode sends the request; the finally disconnects on the NotFound path
            // too.
            if (c.responseCode == 404) throw NotFound()
            if (c.responseCode != 200) error("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }

    /** True only on a complete file: "already there" has to mean "safe to follow". */
    private fun download(url: String, dest: File): Boolean {
        var c: HttpURLConnection? = null
        return try {
            c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 60000
            }
            if (c.responseCode != 200) return false
            val tmp = File(dest.parentFile, dest.name + ".part")
            c.inputStream.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
            // False if the rename fails; dest is only ever written by this rename.
            tmp.renameTo(dest)
        } catch (e: Throwable) {
            false
        } finally {
            c?.disconnect()
        }
    }
}
