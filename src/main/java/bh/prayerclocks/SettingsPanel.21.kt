package bh.prayerclocks

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun BackupSection(lang: Lang, preferences: SharedPreferences) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val backupState = remember { mutableStateOf<String?>(null) }

    // Applies a backup's JSON text and restarts the activity on success;
    // otherwise shows why nothing was imported.
    val performImport: (String?) -> Unit = remember(lang, preferences, context) {
        { json ->
            when {
                json == null -> backupState.value = tr(
                    lang, "لم يُعثر على ملف PrayerClocks-settings.json.",
                    "No PrayerClocks-settings.json found.",
                )
                // fromJson returning false means the file was read but rejected. If no activity is
                // found, nothing restarts and the previous message stays.
                SettingsBackup.fromJson(preferences, json) -> {
                    context.activity()?.recreate()
                }
                else -> backupState.value = tr(
                    lang, "الملف ليس نسخة إعدادات صالحة.",
                    "That file isn't a settings backup.",
                )
            }
        }
    }

    val saveToDownloadsNow = remember(scope, context, preferences, lang) {
        {
            // Writing to Downloads runs off the main thread. Any exception becomes the failure
            // message instead of crashing.
            scope.launch(Dispatchers.IO) {
                val result = runCatching {
                    SettingsBackup.saveToDownloads(context, preferences)
                }
                // backupState is Compose state, so the message is set back on the main thread.
                withContext(Dispatchers.Main) {
                    backupState.value = result.fold(
                        onSuccess = { name ->
                            tr(
                                lang, "✔ تم الحفظ في التنزيلات: $name",
                                "✔ Saved to Downloads: $name",
                            )
                        },
                        onFailure = {
                            tr(
                                lang, "✘ تعذّر الحفظ في التنزيلات.",
                                "✘ Couldn't save to Downloads.",
                            )
                        },
                    )
                }
            }
        }
    }

    // WRITE_EXTERNAL_STORAGE is only requested on Android 9 and below;
    // on newer versions the export proceeds with no permission prompt.
    val downloadsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) saveToDownloadsNow()
    }

    val saveToDownloads = {
        val isLegacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        if (isLegacyStorage && ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The export continues only from the launcher callback when permission is granted. A
            // denial leaves no message.
            downloadsPermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            saveToDownloadsNow()
        }
    }

    val openDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        scope.launch(Dispatchers.IO) {
            // A null uri (picker cancelled) or a failed read both reach performImport as null, so
            // either one shows the "not found" message.
            val raw = uri?.let { chosen ->
                runCatching {
                    context.contentResolver.openInputStream(chosen)
                        ?.bufferedReader()
                        ?.use { it.readText() }
                }.getOrNull()
            }
            withContext(Dispatchers.Main) { performImport(raw) }
        }
    }

    Text(
        text = tr(
            lang,
            "يحفظ كل الإعدادات (المسجد، الإقامة، الإعلانات، الخلفية…) في ملف واحد، لنقلها إلى شاشة أخرى. صور الخلفية الخاصة لا تُحفظ فيه.",
            "Saves every setting (mosque, iqama, notices, background…) in one file, to copy to another screen. Your own background pictures aren't in it.",
        ),
        color = PANEL_DIM, fontSize = 16.sp,
    )
    TextButton(onClick = saveToDownloads, modifier = Modifier.padding(top = 8.dp)) {
        Text(
            tr(lang, "💾  حفظ الإعدادات في التنزيلات", "💾  Save settings to Download"),
            fontSize = 18.sp,
        )
    }
    TextButton(onClick = {
        scope.launch(Dispatchers.IO) {
            // findInDownloads returning null, or a failed read, both give null and the "not found"
            // message.
            val raw = runCatching {
                SettingsBackup.findInDownloads(context)
                    ?.readText()
            }.getOrNull()
            withContext(Dispatchers.Main) { performImport(raw) }
        }
    }) {
        Text(
            tr(
                lang, "↺  استرجاع الإعدادات المحفوظة", "↺  Restore saved settings",
            ),
            fontSize = 18.sp,
        )
    }

    // Hide the file-picker option when no activity handles OPEN_DOCUMENT.
    val canOpenDocuments = remember {
        // The probe uses the same action and openable category that the OpenDocument launcher
        // sends, so the check matches what launch would need.
        val probe = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        probe.resolveActivity(context.packageManager) != null
    }
    if (canOpenDocuments) {
        TextButton(onClick = {
            runCatching {
                openDocumentLauncher.launch(
                    arrayOf("application/json", "text/plain", "*/*"),
                )
            }
        }) {
            Text(
                tr(
                    lang, "📂  اختيار ملف نسخة احتياطية…", "📂  Choose a backup file…",
                ),
                fontSize = 18.sp,
            )
        }
    }

    // A message stays visible until the next save or restore replaces it.
    backupState.value?.let {
        Text(it, color = PANEL_ACCENT, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
    }
}
