/*
 * Maps a lazy list index to the key computed from the item there.
 */
package ru.garsario.garsario.feature.share

    internal class ShareItemsKeyA<T>(
        private val key: (item: T) -> Any,
        private val items: List<T>,
    ) : (Int) -> Any {
        override fun invoke(i: Int): Any = key(items[i])
    }
