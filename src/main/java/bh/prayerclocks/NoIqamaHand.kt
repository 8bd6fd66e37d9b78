package bh.prayerclocks

/** Iqama hand resolver that never yields a hand (always null). */
private object NoIqamaHand : (Int) -> Nothing? {
    /**
     * The Nothing? return type means callers only ever receive null.
     */
    override fun invoke(id: Int): Nothing? = null
}
