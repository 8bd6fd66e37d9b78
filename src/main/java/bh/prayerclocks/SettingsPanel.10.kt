package bh.prayerclocks

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

private fun currentAdhanSound(state: MutableState<AdhanSound>) = state.value

private fun onAdhanNextClick(
    adhanSounds: List<AdhanSound>,
    prefs: SharedPreferences,
    cityIndex: Int,
    state: MutableState<AdhanSound>
) {
    // Wraps from the last sound to the first. If the current sound isn't in the list, indexOf
    // gives -1, so the first entry is picked. An empty list throws ArithmeticException. The choice
    // is saved per cityIndex.
    val i = adhanSounds.indexOf(currentAdhanSound(state)); setAdhanSound(state, adhanSounds[(i + 1) % adhanSounds.size]); AdhanSound.save(prefs, cityIndex, currentAdhanSound(state))
}

@Composable
private fun RowScope.AdhanSoundLabel(lang: Lang, state: MutableState<AdhanSound>) {
    Text("‹ ${currentAdhanSound(state).label(lang)} ›", fontSize = 17.sp)
}

private fun onAdhanPlayClick(ctx: Context, state: MutableState<AdhanSound>) {
    AdhanPlayer.play(ctx, currentAdhanSound(state))
}

private fun currentIqamaSound(state: MutableState<IqamaSound>) = state.value

private fun onIqamaNextClick(prefs: SharedPreferences, state: MutableState<IqamaSound>) {
    // Cycles in enum declaration order and wraps to the first entry. Unlike the adhan, this is
    // saved without a city index.
    setIqamaSound(state, IqamaSound.entries[(currentIqamaSound(state).ordinal + 1) % IqamaSound.entries.size]); IqamaSound.save(prefs, currentIqamaSound(state))
}

@Composable
private fun RowScope.IqamaSoundLabel(lang: Lang, state: MutableState<IqamaSound>) {
    Text("‹ ${currentIqamaSound(state).label(lang)} ›", fontSize = 17.sp)
}

private fun onIqamaPlayClick(ctx: Context, state: MutableState<IqamaSound>) {
    AdhanPlayer.play(ctx, currentIqamaSound(state))
}
