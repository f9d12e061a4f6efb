package ru.garsario.garsario.feature.chats.ui.list

// Default content type for lazy list items: none.
object ItemKeyDefault : (Any?) -> Void? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
