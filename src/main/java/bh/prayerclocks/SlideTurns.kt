package bh.prayerclocks

/**
 * Picks which slide comes next, either in order or at random.
 */
class SlideTurns(private val random: Boolean) {

    private var last = -1

    fun next(count: Int): Int {
        if (count <= 0) return -1
        last = when {
            count == 1 -> 0
            // Starts at 0 because last begins at -1.
            !random -> (last + 1) % count
            else -> (0 until count).random().let {                 // any, never the same twice
                // On a repeat, the offset moves to one of the other count - 1 slides.
                if (it == last) (it + 1 + (0 until count - 1).random()) % count else it
            }
        }
        return last
    }
}
