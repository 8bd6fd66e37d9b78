package bh.prayerclocks

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns both flags, and each toggle passes back the inverse of the value it was given.
 */
@Composable
private fun SystemSection(
    lang: Lang,
    sound: Boolean,
    onSound: (Boolean) -> Unit,
    onTestSound: (Alert) -> Unit,
    autoStart: Boolean,
    onAutoStart: (Boolean) -> Unit
) {
    Text(Texts.soundLabel(lang))
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onSound(!sound) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onCheckedChange is null so only the row's click toggles the sound, and one tap never
        // fires twice.
        Checkbox(checked = sound, onCheckedChange = null)
        Text(Texts.soundOn(lang), modifier = Modifier.padding(start = 8.dp), fontSize = 18.sp)
    }
    Row {
        TextButton(onClick = { onTestSound(Alert.ADHAN) }) {
            Text(Texts.testAdhan(lang))
        }
        TextButton(onClick = { onTestSound(Alert.IQAMA) }) {
            Text(Texts.testIqama(lang))
        }
    }
    AdhanSounds(lang)
    Text(Texts.autoStartLabel(lang), modifier = Modifier.padding(top = 12.dp))
    CheckRow(Texts.autoStart(lang), autoStart) { onAutoStart(!autoStart) }
    // The overlay permission is checked only when this recomposes, so the button can stay shown
    // after the user grants it.
    val context = LocalContext.current
    // While auto-start is on but drawing over other apps is not allowed, offer the permission screen.
    if (autoStart && !Settings.canDrawOverlays(context)) {
        TextButton(onClick = {
            runCatching {
                // runCatching keeps the tap from crashing if no screen handles this intent.
                // NEW_TASK lets it start from a context that may not be an Activity, and the
                // package URI opens this app's own entry.
                context.startActivity(
                    Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            Unit
        }) {
            Text(Texts.allowOverlay(lang))
        }
    }
    StandbySection(lang)
}
