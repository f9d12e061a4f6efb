package ru.garsario.garsario.feature.chats.ui.chat

/** Ключ элемента по умолчанию: ключа нет. */
object ForwardSheetNullKey : (Any?) -> Any? {
    /**
     * Always returns null, whatever the item, so no key is supplied.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") v: Any?): Any? = null
}
