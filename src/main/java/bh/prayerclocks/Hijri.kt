/*
 * A Hijri calendar date, held as plain year, month and day numbers.
 */
package bh.prayerclocks

data class Hijri(val year: Int, val month: Int, val day: Int)
