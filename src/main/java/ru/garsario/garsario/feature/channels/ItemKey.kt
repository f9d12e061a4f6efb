package ru.garsario.garsario.feature.channels

import ru.garsario.garsario.feature.feed.data.Post

// maps an index in the post list to the key of its item
class ItemKey(
    private val key: (Post) -> Any,
    private val items: List<Post>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
