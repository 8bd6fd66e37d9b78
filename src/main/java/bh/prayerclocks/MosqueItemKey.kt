/*
 * Adapts a two-argument key function into a lookup by index only.
 */
package bh.prayerclocks

private class MosqueItemKey(
    private val key: (Int, Mosque) -> Any,
    private val items: List<Mosque>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
