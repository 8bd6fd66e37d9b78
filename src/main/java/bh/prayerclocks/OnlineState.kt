package bh.prayerclocks

/** Where the online board stands: nothing ever fetched, up to date, the mosque
 *  not online, or the site unreachable. */
enum class OnlineState { NEVER, OK, NOT_ENABLED, ERROR }
