package bh.prayerclocks

// Whether the mosque clock is showing the adhan (the call to prayer) or the iqama for the
// current prayer.
enum class Phase {
    /**
     * Reordering these constants changes their ordinal values and compareTo results.
     */
    ADHAN,
    IQAMA,

}
