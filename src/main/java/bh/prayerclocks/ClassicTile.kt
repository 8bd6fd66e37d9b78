package bh.prayerclocks

/** One prayer tile for the classic board. */
data class ClassicTile(
    val prayer: Prayer,
    val time: String,
    val iqama: String,
    val state: TileState,
)
