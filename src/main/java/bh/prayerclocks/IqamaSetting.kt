package bh.prayerclocks

// Iqama times can be fixed or relative to the adhan.
data class IqamaSetting(val fixed: Boolean, val relativeMinutes: Int, val fixedMinutes: Int) {
    /**
     * A fixed iqama is never earlier than the adhan.
     */
    fun iqamaFor(adhan: Int) = if (fixed) maxOf(fixedMinutes, adhan) else adhan + relativeMinutes
}
