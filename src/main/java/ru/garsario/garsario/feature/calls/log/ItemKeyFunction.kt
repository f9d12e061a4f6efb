/*
 * Maps an index to a key by passing the index and its item to key.
 */
package ru.garsario.garsario.feature.calls.log

private class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
