/*
 * Maps a lazy list index to the content type of the item at that position. An invalid index
 * throws.
 */
package ru.garsario.garsario.feature.share

    internal class ShareItemsContentTypeC<T>(
        private val contentType: (item: T) -> Any?,
        private val items: List<T>,
    ) : (Int) -> Any? {
        override fun invoke(i: Int): Any? = contentType(items[i])
    }
