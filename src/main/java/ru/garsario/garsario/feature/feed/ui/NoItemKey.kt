package ru.garsario.garsario.feature.feed.ui

/** Для любого элемента возвращает null. */
object NoItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
