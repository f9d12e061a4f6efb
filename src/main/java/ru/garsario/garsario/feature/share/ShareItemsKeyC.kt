/*
 * Maps a lazy list index to the key of the item at that index.
 */
package ru.garsario.garsario.feature.share

    internal class ShareItemsKeyC<T>(
        private val key: (item: T) -> Any,
        private val items: List<T>,
    ) : (Int) -> Any {
        override fun invoke(i: Int): Any = key(items[i])
    }
