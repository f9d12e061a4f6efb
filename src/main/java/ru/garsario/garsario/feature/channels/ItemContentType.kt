package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.feature.feed.data.Post

// maps an index in the post list to the content type of its item
class ItemContentType(
    private val kindOf: (Post) -> Any?,
    private val items: List<Post>,
) : (Int) -> Any? {
    /**
     * Same bounds rule as ItemKey; a null from kindOf is returned as is.
     */
    override fun invoke(index: Int): Any? = kindOf(items[index])
}
