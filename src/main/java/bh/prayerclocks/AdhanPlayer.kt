package bh.prayerclocks

import android.content.Context
import android.media.MediaPlayer

/** Plays one sound at a time; a new one stops the last. */
object AdhanPlayer {
    private var player: MediaPlayer? = null

    fun play(ctx: Context, s: AdhanSound) = s.res?.let { play(ctx, it) } ?: Beeper(ctx).play(Alert.ADHAN)

    fun play(ctx: Context, s: IqamaSound) = s.res?.let { play(ctx, it) } ?: Beeper(ctx).play(Alert.IQAMA)

    @Synchronized
    fun play(ctx: Context, res: Int) {
        stop()
        player = MediaPlayer.create(ctx.applicationContext, res)?.apply {
            setOnCompletionListener { done -> synchronized(this@AdhanPlayer) { if (player === done) stop() } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        player?.runCatching { stop(); release() }
        player = null
    }

    /** The stored sound for an alert about prayer [index]. */
    fun playAlert(ctx: Context, alert: Alert, index: Int) {
        val prefs = settings(ctx)
        if (alert == Alert.ADHAN) play(ctx, AdhanSound.load(prefs, index)) else play(ctx, IqamaSound.load(prefs))
    }
}

/** The short alert beeps: a long one for the adhan, a short one for the iqama. */
class Beeper(private val context: Context) {
    fun play(alert: Alert) = AdhanPlayer.play(context, if (alert == Alert.ADHAN) R.raw.beep_adhan else R.raw.beep_iqama)
}
