package ru.garsario.garsario.feature.chats.ui.media.attach

// Тип содержимого по умолчанию: для любого элемента null.
internal object NoContentType : (Any?) -> Nothing? {
    /**
     * Every cell gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
