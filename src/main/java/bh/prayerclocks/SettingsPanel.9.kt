package bh.prayerclocks

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * copy(false) sets the first constructor parameter of IqamaSetting by position.
 */
private fun iqamaOffFirst(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(false))
private fun iqamaOffSecond(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(false))
private fun iqamaOnFirst(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(true))
private fun iqamaOnSecond(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(true))
private fun iqamaFixedShift(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting, offset: Int) {
    // Adding a full day of 1440 minutes before the modulo keeps the result non-negative for
    // negative offsets, because Kotlin's % takes the sign of the dividend. For example, 10 with
    // offset -30 gives (10 - 30 + 1440) % 1440 = 1420. This holds only while offset is at least
    // -1440 minus fixedMinutes.
    val total = 1440
    // Shifts the fixed time, wrapping past midnight.
    val shifted = (setting.fixedMinutes + offset + total) % total
    onChange(index, setting.copy(fixedMinutes = shifted))
}
/**
 * No bound is applied, so repeated decrements can take relativeMinutes below zero.
 */
private fun iqamaRelativeIncrement(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(relativeMinutes = setting.relativeMinutes + 1))
private fun iqamaRelativeDecrement(onChange: (Int, IqamaSetting) -> Unit, index: Int, setting: IqamaSetting) = onChange(index, setting.copy(relativeMinutes = setting.relativeMinutes - 1))

@Composable
private fun AdhanSounds(lang: Lang) {
    val context = LocalContext.current
    // remember keeps one SharedPreferences lookup across recompositions. The "settings" name must
    // match wherever these values are read.
    val preferences = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    val isArabic = lang == Lang.AR

    Text(if (isArabic) "صوت الأذان والإقامة" else "Adhan and iqama sounds", modifier = Modifier.padding(top = 12.dp))

    for (prayerIndex in PRAYERS.indices) {
        // Each loop pass remembers its own state, read from preferences once on first composition.
        // Later preference changes made elsewhere are not reread while this stays composed.
        val soundState = remember { mutableStateOf(AdhanSound.load(preferences, prayerIndex)) }
        val choices = AdhanSound.choices(prayerIndex)
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            val label = if (isArabic) arabicName(PRAYERS[prayerIndex]) else englishName(PRAYERS[prayerIndex])
            Text(label, modifier = Modifier.width(96.dp), fontSize = 18.sp)
            TextButton(onClick = { selectAdhanChoice(choices, preferences, prayerIndex, soundState) }) {
                adhanChoiceLabel(lang, soundState, this)
            }
            TextButton(onClick = { playAdhanPreview(context, soundState) }) {
                Text(if (isArabic) "▶ تجربة" else "▶ Play")
            }
        }
    }

    // The iqama choice is loaded once, like the per-prayer adhan states.
    val iqamaSoundState = remember { mutableStateOf(IqamaSound.load(preferences)) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (isArabic) "الإقامة" else "Iqama", modifier = Modifier.width(96.dp), fontSize = 18.sp)
        TextButton(onClick = { selectIqamaChoice(preferences, iqamaSoundState) }) {
            iqamaChoiceLabel(lang, iqamaSoundState, this)
        }
        TextButton(onClick = { playIqamaPreview(context, iqamaSoundState) }) {
            Text(if (isArabic) "▶ تجربة" else "▶ Play")
        }
    }

    TextButton(onClick = { AdhanPlayer.stop() }) {
        Text(if (isArabic) "■ إيقاف الصوت" else "■ Stop the sound")
    }

    // The background adhan note and its test are shown only when not on a TV.
    if (!AdhanAlarm.isTv(context)) {
        Text(
            if (isArabic) "على الهاتف يُرفع الأذان في وقته حتى والتطبيق مغلق." else "On a phone the adhan plays on time even with the app closed.",
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        TextButton(onClick = { AdhanAlarm.test(context) }) {
            Text(
                if (isArabic) "⏱ تجربة بعد 15 ثانية (أغلق التطبيق)"
                else "⏱ Try in 15 seconds (close the app)"
            )
        }
    }
}
