/*
 * Gives a null key for every index after checking that it exists.
 */
package bh.prayerclocks

private class MosqueNoKey(private val items: List<Mosque>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
