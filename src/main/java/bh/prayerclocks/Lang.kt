package bh.prayerclocks

// The app's own UI language.
enum class Lang { AR, EN }
