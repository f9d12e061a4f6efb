package ru.garsario.garsario.feature.chats.ui.media.attach

/** Ключ элемента по умолчанию: всегда `null`. */
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
