package bh.prayerclocks

import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.KeyboardType as TextKeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

@Composable
private fun AboutSection(lang: Lang) {
    // Throws if no strings exist for lang.
    val t = S[lang]!!
    val context = LocalContext.current
    // Looked up once per composition; any failure shows a dash instead.
    val appVersionName = remember {
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            pi.versionName ?: "—"
        } catch (t: Throwable) { "—" }
    }
    val androidRelease = Build.VERSION.RELEASE ?: "—"
    val sdkInt = Build.VERSION.SDK_INT

    Column(Modifier.fillMaxSize()) {
        SectionTitle(t.titleAbout, padding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp))
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 0.dp)) {
            Text("App version: $appVersionName")
            Text("Android OS: $androidRelease (SDK $sdkInt)")
        }
    }
}

/* ── Reusable scaffolds ─────────────────────────────────────────────── */

@Composable
fun EditBox(
    value: String,
    onValue: (String) -> Unit,
    modifier: Modifier,
    keyboardType: KeyboardType?
) {
    var tf by remember { mutableStateOf(TextFieldValue(value)) }
    // Pushes an outside change of value into the local field state. The check keeps the cursor
    // when the change came from this field's own typing; otherwise the cursor moves to the end.
    LaunchedEffect(value) {
        if (tf.text != value) tf = tf.copy(text = value, selection = TextRange(value.length))
    }
    val focus = remember { FocusRequester() }
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val bg = if (focused) Color(0xFF1565C0) else Color(0xFF232323)
    val stroke = if (focused) Color(0xFF90CAF9) else Color(0xFF3E3E3E)
    val tfColors = TextFieldDefaults.colors(
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        errorIndicatorColor = Color.Transparent,
        cursorColor = Color.White,
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White
    )
    OutlinedTextField(
        value = tf,
        onValueChange = { tf = it; onValue(it.text) },
        modifier = modifier.padding(horizontal = 8.dp, vertical = 6.dp).clip(RoundedCornerShape(10.dp))
            .background(bg).border(1.dp, stroke, RoundedCornerShape(10.dp)).focusRequester(focus)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        singleLine = true,
        interactionSource = interaction,
        keyboardOptions = when (keyboardType) {
            KeyboardType.NUMBER -> KeyboardOptions(keyboardType = TextKeyboardType.Number, imeAction = ImeAction.Done)
            KeyboardType.DATE -> KeyboardOptions(keyboardType = TextKeyboardType.Text, imeAction = ImeAction.Done) // no "DATE" in Compose; use TEXT
            else -> KeyboardOptions.Default
        },
        textStyle = LocalTextStyle.current.copy(fontSize = 18.sp),
        colors = tfColors
    )
}

@Composable
private fun SectionTitle(title: String, padding: PaddingValues = PaddingValues(0.dp)) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF263238), shape = RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(text = title, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
    // The spacer is emitted beside the box, so the caller's layout gets both.
    Spacer(Modifier.height(12.dp))
}

/* ── Section instances ──────────────────────────────────────────────── */

@Composable
private fun BackupSection(
    lang: Lang,
    prefs: SharedPreferences
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var status by remember { mutableStateOf("") }

    // Writes every preference, tagged with its type, to the app's backup file.
    val save = remember(ctx, prefs, lang) {
        {
            scope.launch {
                status = try {
                    val json = JSONObject()
                    for ((key, value) in prefs.all) {
                        val entry = JSONObject()
                        when (value) {
                            // Null preference values are skipped, so they get no entry and restore
                            // leaves those keys untouched.
                            null -> continue
                            is Set<*> -> entry.put("type", "set").put("value", JSONArray(value.map { it.toString() }))
                            else -> entry.put("type", value.javaClass.simpleName).put("value", value)
                        }
                        json.put(key, entry)
                    }
                    // Only the file write leaves the UI thread; the JSON is built from prefs
                    // before switching.
                    withContext(Dispatchers.IO) {
                        File(ctx.filesDir, "backup.json").writeText(json.toString())
                    }
                    "${S[lang]!!.titleBackup}: OK"
                } catch (e: Exception) {
                    "${S[lang]!!.titleBackup}: ${e.message}"
                }
            }
        }
    }

    // Applies backup JSON to the preferences and reports the outcome.
    val restore: (String?) -> Unit = { text ->
        status = try {
            // A null text means no readable backup and is reported through the same failure
            // message.
            val json = JSONObject(text ?: throw IllegalStateException("no backup"))
            val editor = prefs.edit()
            for (key in json.keys()) {
                // Each key must hold an object with "type" and "value"; anything else throws, and
                // the whole restore is reported as failed.
                val entry = json.getJSONObject(key)
                when (entry.getString("type")) {
                    "Boolean" -> editor.putBoolean(key, entry.getBoolean("value"))
                    "Integer" -> editor.putInt(key, entry.getInt("value"))
                    "Long" -> editor.putLong(key, entry.getLong("value"))
                    "Float" -> editor.putFloat(key, entry.getDouble("value").toFloat())
                    "set" -> {
                        val items = entry.getJSONArray("value")
                        editor.putStringSet(key, (0 until items.length()).map { items.getString(it) }.toSet())
                    }
                    else -> editor.putString(key, entry.getString("value"))
                }
            }
            // Runs only after every entry parsed; a failure earlier means apply() is never called,
            // so no partial restore is written. Keys absent from the backup are kept, not cleared.
            editor.apply()
            "OK"
        } catch (e: Exception) {
            "Restore failed: ${e.message}"
        }
    }

    val pickFile = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            scope.launch {
                val text = withContext(Dispatchers.IO) {
                    // A failed or null stream read becomes null, which restore reports as "no
                    // backup".
                    runCatching {
                        ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    }.getOrNull()
                }
                restore(text)
            }
        }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        SectionTitle(S[lang]!!.titleBackup)
        Text(
            text = if (status.isBlank()) "Choose a backup action." else status,
            fontSize = 16.sp,
            color = Color(0xFF90A4AE)
        )
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            DialogButton(S[lang]!!.btnSave) {
                save()
            }
            Spacer(Modifier.width(10.dp))
            DialogButton(S[lang]!!.btnRestore) {
                scope.launch {
                    val text = withContext(Dispatchers.IO) {
                        // A missing file yields null, not an exception.
                        File(ctx.filesDir, "backup.json").takeIf { it.exists() }?.readText()
                    }
                    restore(text)
                }
            }
            Spacer(Modifier.width(10.dp))
            DialogButton("${S[lang]!!.btnRestore}…") {
                // The picker only offers documents of this MIME type.
                pickFile.launch(arrayOf("application/json"))
            }
        }
    }
}
