package bh.prayerclocks

import androidx.compose.runtime.DisposableEffectResult

/** Disposal result for a [androidx.compose.runtime.DisposableEffect] whose dispose is a no-op. */
class OnDisposeEffect : DisposableEffectResult {
    /**
     * Empty body: disposing this result releases nothing and never throws.
     */
    override fun dispose() {}
}
