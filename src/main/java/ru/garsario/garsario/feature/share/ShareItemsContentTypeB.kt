/*
 * Maps a lazy list index to the content type of the item stored there. An out-of-range index
 * throws.
 */
package ru.garsario.garsario.feature.share

    internal class ShareItemsContentTypeB<T>(
        private val contentType: (item: T) -> Any?,
        private val items: List<T>,
    ) : (Int) -> Any? {
        override fun invoke(i: Int): Any? = contentType(items[i])
    }
