package bh.prayerclocks

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Backup/restore of all app preferences as JSON, kept in a single file
 * ([FILE_NAME]).
 *
 * The JSON is self-describing (`{"format": "prayer-clocks-settings",
 * "version": 1, "settings": {"key": {"b"|"i"|"l"|"f"|"s": value}}}`) so
 * restore rebuilds the typed preferences map: booleans, ints, longs,
 * floats and strings all round-trip.
 *
 * Storage location:
 *   • [save] writes the public Downloads/ (via MediaStore on API 29+) and,
 *     after that succeeds, an app-private mirror.
 *   • [read] prefers the private mirror, then the app's own Downloads
 *     entry (found via MediaStore), then the public Downloads file.
 *   • [readUri] reads a file chosen explicitly.
 */
object SettingsBackup {

    const val FILE_NAME = "PrayerClocks-settings.json"
    private const val FORMAT = "prayer-clocks-settings"

    /** All current preferences as pretty JSON. */
    fun toJson(prefs: SharedPreferences): String {
        val settings = JSONObject()
        // Sorted keys give the same file layout for the same settings, so backups can be compared
        // line by line.
        for ((key, value) in prefs.all.toSortedMap()) {
            val typed = JSONObject()
            when (value) {
                is Boolean -> typed.put("b", value)
                is Int -> typed.put("i", value)
                is Long -> typed.put("l", value)
                is Float -> typed.put("f", value)
                is String -> typed.put("s", value)
                else -> continue
            }
            settings.put(key, typed)
        }
        return JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("settings", settings)
            .toString(2)
    }

    /** Replace all preferences with [json]'s contents (clear + commit).
     *  Uses commit (synchronous) so the restored values are written before
     *  this returns. */
    fun fromJson(prefs: SharedPreferences, json: String): Boolean {
        // Unparseable text returns false before any edit, leaving current preferences untouched.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return false
        // A missing or different format field is rejected the same way.
        if (root.optString("format") != FORMAT) return false
        val settings = root.optJSONObject("settings") ?: return false

        // Clearing first removes keys the backup lacks; entries with no known tag are skipped, so
        // they end up absent too.
        val edit = prefs.edit().clear()
        for (key in settings.keys()) {
            val typed = settings.getJSONObject(key)
            // If an entry carries several tags, the first match in this order wins.
            when {
                typed.has("b") -> edit.putBoolean(key, typed.getBoolean("b"))
                typed.has("i") -> edit.putInt(key, typed.getInt("i"))
                typed.has("l") -> edit.putLong(key, typed.getLong("l"))
                // JSON numbers come back as Double, so the float is read wide and narrowed again;
                // 1.5f round-trips as 1.5 to 1.5f.
                typed.has("f") -> edit.putFloat(key, typed.getDouble("f").toFloat())
                typed.has("s") -> edit.putString(key, typed.getString("s"))
            }
        }
        return edit.commit()
    }

    /** Write the backup into public Downloads/ and refresh the app-private
     *  mirror. Returns false when anything could not be written. */
    suspend fun save(context: Context, prefs: SharedPreferences): Boolean =
        withContext(Dispatchers.IO) {
            // UTF-8 bytes, matching decodeToString on the read side.
            val text = toJson(prefs).toByteArray()
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = context.contentResolver
                    // Reusing the existing entry makes repeated saves overwrite one file instead
                    // of inserting another.
                    val existing = ownDownload(context)
                    val uri = existing ?: resolver.insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, FILE_NAME)
                            put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                            put(MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_DOWNLOADS)
                        },
                    ) ?: return@runCatching false
                    // "wt" truncates, so a shorter backup leaves no trailing bytes from the
                    // previous one.
                    val out = resolver.openOutputStream(uri, "wt") ?: return@runCatching false
                    out.use { it.write(text) }
                } else {
                    val downloads = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS,
                    ).apply { mkdirs() }
                    File(downloads, FILE_NAME).writeBytes(text)
                }
                // App-private mirror, read first by [read].
                context.getExternalFilesDir(null)?.let { File(it, FILE_NAME).writeBytes(text) }
                // Reaching here means the public write succeeded; a null external files dir skips
                // the mirror without failing.
                true
            }.getOrDefault(false)
        }

    /** [save], naming the file written; throws when it could not be. */
    suspend fun saveToDownloads(context: Context, prefs: SharedPreferences): String =
        if (save(context, prefs)) FILE_NAME else error("not saved")

    /** This app's existing backup entry in public Downloads, if any.
     *  Null below API 29. */
    private fun ownDownload(context: Context): Uri? {
        // MediaStore.Downloads exists only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
            arrayOf(FILE_NAME),
            null,
        )?.use { c ->
            if (c.moveToFirst()) {
                // Only the first row with the matching name is used.
                ContentUris.withAppendedId(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0),
                )
            } else null
        }
    }

    /** Most recent backup: app-private mirror → own MediaStore Downloads
     *  entry → public Downloads file. Null if none is found. */
    suspend fun read(context: Context): String? = withContext(Dispatchers.IO) {
        context.getExternalFilesDir(null)?.let { File(it, FILE_NAME) }
            ?.takeIf { it.exists() }?.let { return@withContext it.readText() }
        ownDownload(context)?.let { uri ->
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
            }.getOrNull()?.let { return@withContext it }
        }
        runCatching {
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                FILE_NAME,
            ).takeIf { it.exists() }?.readText()
        }.getOrNull()
    }

    /** Read a backup file chosen via the file picker. */
    suspend fun readUri(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
        }.getOrNull()
    }
}
