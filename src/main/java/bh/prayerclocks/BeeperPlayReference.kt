package bh.prayerclocks

/** [Beeper.play] as an `(Alert) -> Unit`. */
internal class BeeperPlayReference(private val beeper: Beeper) : (Alert) -> Unit {
    /**
     * Every alert goes to the same beeper; nothing is filtered here.
     */
    override fun invoke(alert: Alert) = beeper.play(alert)
}
