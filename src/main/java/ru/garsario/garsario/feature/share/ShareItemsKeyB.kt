/*
 * Maps a lazy list index to the key that key computes for that item.
 */
package ru.garsario.garsario.feature.share

    internal class ShareItemsKeyB<T>(
        private val key: (item: T) -> Any,
        private val items: List<T>,
    ) : (Int) -> Any {
        override fun invoke(i: Int): Any = key(items[i])
    }
