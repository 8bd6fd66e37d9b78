package bh.prayerclocks

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * A [MeasurePolicy] that measures its single child with unbounded height and, when the child is
 * taller than the available height, scales it down uniformly (around its centre) so that it fits.
 * The reported width stays the child's measured width.
 */
object FitToHeightPolicy : MeasurePolicy {

    /**
     * Measures the first child only; any other children are never measured or placed.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Measure with unbounded height, then shrink the result to the available height.
        val p = measurables.first().measure(
            constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity)
        )
        val placedHeight = minOf(p.height, constraints.maxHeight)
        // E.g. a 200px child with maxHeight 150 gives scale 0.75. A child that fits, or unbounded
        // maxHeight, gives 1.
        val scale = placedHeight.toFloat() / p.height
        return layout(p.width, placedHeight) {
            p.placeWithLayer(
                x = 0,
                y = (placedHeight - p.height) / 2,
            ) { scaleX = scale; scaleY = scale }
        }
    }
}
