package ru.garsario.garsario.feature.chats.ui.search

/** Ключ строки списка по её индексу. */
class HitListKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<MessageSearchHit>,
) : (Int) -> Any {
    /**
     * Key gets both the index and the hit; out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
