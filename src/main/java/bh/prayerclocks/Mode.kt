package bh.prayerclocks

// UI modes: action hints, day or date entry, and delete confirmation.
internal enum class Mode { ACTIONS, DAY, DATE, CONFIRM_DELETE }
