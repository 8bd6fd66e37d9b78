package bh.prayerclocks

/** What VideoLayer's player callbacks share: how far setup got and the clip's size. */
class VideoState {
    var prepared = false
    var released = false
    var started = false
    var width = 0
    var height = 0
}
