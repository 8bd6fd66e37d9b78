package bh.prayerclocks

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

/** Lays the ticker's copies side by side (right to left when [rtl]) and records
 *  the first copy's width and the whole strip's width. */
internal class NoticeTickerMeasurePolicy(
    private val firstWidth: IntArray,
    private val stripWidth: IntArray,
    private val rtl: Boolean,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Measured with unbounded constraints, so each copy keeps its full natural width even when
        // it is wider than the screen.
        val copies = measurables.map { it.measure(Constraints()) }
        // The caller reads the widths from index 0 of these arrays; first() throws when there are
        // no children.
        firstWidth[0] = copies.first().width
        stripWidth[0] = copies.sumOf { it.width }
        val w = copies.sumOf { it.width }
        val h = copies.maxOf { it.height }
        return layout(w, h) {
            // In RTL, placement starts at the right edge: widths 100 and 80 place the copies at x
            // = 80 and x = 0.
            var x = if (rtl) w else 0
            copies.forEach { c: Placeable ->
                if (rtl) { x -= c.width; c.place(x, 0) }
                else { c.place(x, 0); x += c.width }
            }
        }
    }
}
