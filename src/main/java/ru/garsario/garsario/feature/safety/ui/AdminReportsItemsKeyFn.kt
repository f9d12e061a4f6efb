/*
 * Maps a list index to the key computed for the item there.
 */
package ru.garsario.garsario.feature.safety.ui

class AdminReportsItemsKeyFn<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
