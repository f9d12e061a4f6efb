/*
 * Lists how to return to an ongoing call, each style with a stored key and a title.
 */
package ru.garsario.garsario.core.storage

enum class CallReturnStyle(val key: String, val title: String) {
    Banner("banner", "Верхняя панель"),
    Floating("floating", "Плавающая кнопка");

    companion object {
        /**
         * A null or unknown key falls back to Banner.
         */
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: Banner
    }
}
