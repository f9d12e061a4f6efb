package ru.garsario.garsario.feature.chats.ui.search

/** Тип содержимого строки не задаётся; элемент лишь читается по индексу. */
class HitListContentTypeFunction(
    private val items: List<MessageSearchHit>,
) : (Int) -> Any? {
    /**
     * Always null; an out-of-range index still throws from the read.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
