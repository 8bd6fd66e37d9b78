/*
 * Three-way classification for tiles: past, current or upcoming.
 */
package bh.prayerclocks

enum class TileState { PAST, CURRENT, UPCOMING }
