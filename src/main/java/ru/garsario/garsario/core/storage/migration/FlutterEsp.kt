package ru.garsario.garsario.core.storage.migration

import java.io.IOException

/**
 * Минимальная поверхность чтения Flutter-ESP, нужная миграции.
 * Ключ — уже ПОЛНЫЙ, со всеми префиксами Flutter-слоёв.
 */
interface FlutterEsp {
    fun getString(fullKey: String): String?

    @Throws(IOException::class)
    fun putString(fullKey: String, value: String)

    /**
     * Takes the same full prefixed key as getString and putString.
     */
    @Throws(IOException::class)
    fun remove(fullKey: String)
}
