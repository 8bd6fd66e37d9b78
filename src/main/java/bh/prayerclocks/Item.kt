package bh.prayerclocks

// One row in a notice list: a stable id and one line.
internal class Item(val id: Long, val line: NoticeLine)
