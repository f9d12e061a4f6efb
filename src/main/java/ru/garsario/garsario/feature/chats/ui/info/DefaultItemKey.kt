package ru.garsario.garsario.feature.chats.ui.info

/**
 * Ключ элемента сетки по умолчанию: ключа нет.
 */
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * Null lets the grid fall back to position-based keys.
     */
    override fun invoke(index: Any?): Any? = null
}
