package bh.prayerclocks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun IqamaSection(lang: Lang, list: List<IqamaSetting>, function: (Int, IqamaSetting) -> Unit) {
    Text(Texts.iqamaTitle(lang))
    PRAYERS.forEachIndexed { index, prayer ->
        val setting = list[index]
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                Texts.prayerName(lang, prayer),
                modifier = Modifier.width(110.dp),
                color = onPanel(prayer.color),
                fontWeight = FontWeight.Bold
            )
            // Keyed on setting so each handler captures the current entry rather than the one from
            // the first composition.
            val onSelectRelative = androidx.compose.runtime.remember(function, index, setting) {
                { selectRelative(function, index, setting) }
            }
            // Both buttons read the same fixed flag, so exactly one of the two modes shows as
            // selected.
            RadioButton(selected = !setting.fixed, onClick = onSelectRelative)
            val onClickRelative = androidx.compose.runtime.remember(function, index, setting) {
                { clickRelative(function, index, setting) }
            }
            Text(
                Texts.relative(lang),
                modifier = Modifier.clickable(onClick = onClickRelative)
            )
            val onSelectFixed = androidx.compose.runtime.remember(function, index, setting) {
                { selectFixed(function, index, setting) }
            }
            RadioButton(selected = setting.fixed, onClick = onSelectFixed)
            val onClickFixed = androidx.compose.runtime.remember(function, index, setting) {
                { clickFixed(function, index, setting) }
            }
            Text(
                Texts.fixed(lang),
                modifier = Modifier.clickable(onClick = onClickFixed)
            )
        }
        // Start padding equals the 110.dp name column, so the adjusters sit under the mode
        // choices.
        Row(
            modifier = Modifier.padding(start = 110.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (setting.fixed) {
                val onAdjust = androidx.compose.runtime.remember(function, index, setting) {
                    { minutes: Int -> adjustFixedTime(function, index, setting, minutes) }
                }
                // Keyed on onAdjust so the step handler is rebuilt whenever onAdjust captures a
                // new setting.
                val onMinus = androidx.compose.runtime.remember(onAdjust) { { onAdjust(-5) } }
                TextButton(onClick = onMinus, content = {})
                // fixedMinutes counts minutes from midnight, e.g. 765 gives hour 12 and minute 45.
                val timeText = time12(lang, setting.fixedMinutes / 60, setting.fixedMinutes % 60)
                // Forced left-to-right so the time keeps its digit order when lang lays out right
                // to left.
                Text(timeText.toString(), fontSize = 20.sp, style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
                val onPlus = androidx.compose.runtime.remember(onAdjust) { { onAdjust(5) } }
                TextButton(onClick = onPlus, content = {})
            } else {
                val onDecrement = androidx.compose.runtime.remember(function, index, setting) {
                    { decrementRelative(function, index, setting) }
                }
                TextButton(
                    onClick = onDecrement,
                    enabled = setting.relativeMinutes > 0,
                    content = {}
                )
                Text("${setting.relativeMinutes} ${Texts.minutesUnit(lang)}", fontSize = 18.sp)
                val onIncrement = androidx.compose.runtime.remember(function, index, setting) {
                    { incrementRelative(function, index, setting) }
                }
                TextButton(
                    onClick = onIncrement,
                    enabled = setting.relativeMinutes < 90,
                    content = {}
                )
            }
        }
    }
}

@Composable
private fun DisplaySection(lang: Lang, settings: Settings, setSettings: (Settings) -> Unit) {
    Text(Texts.displayTitle(lang))

    Text(Texts.colsPerPageTitle(lang))
    Row(
        modifier = Modifier.padding(start = 8.dp, top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keyed on settings so copy() starts from the current values; a stale capture would
        // overwrite fields changed since the last recomposition.
        val onSelect = remember(setSettings, settings) { { count: Int -> setSettings(settings.copy(colsPerPage = count)) } }
        for (count in listOf(4, 5, 6, 7)) {
            val onClick = remember(onSelect, count) { { onSelect(count) } }
            RadioButton(selected = settings.colsPerPage == count, onClick = onClick)
            Text(count.toString(), modifier = Modifier.padding(end = 12.dp))
        }
    }
    Text(Texts.viewingHint(lang), fontSize = 12.sp, color = MutedInk, modifier = Modifier.padding(start = 8.dp))
}
