package ru.garsario.garsario.feature.contacts.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Имя собеседника из контактов по его `user_id`.
 */
interface ContactNameLookup {

    /** `user_id собеседника` -> его имя в контактах. */
    val names: StateFlow<Map<String, String>>

    /**
     * Имя контакта для уведомления по server `user_id`. По умолчанию — то же,
     * что [name].
     */
    suspend fun notificationName(userId: String?): String? = name(userId)

    /** Имя из контактов по `user_id`, или `null`. */
    fun name(userId: String?): String?

    /** Выключенная реализация: имён нет. */
    object None : ContactNameLookup {
        // Stays an empty map; nothing in None ever emits a new value.
        override val names = MutableStateFlow<Map<String, String>>(emptyMap())

        // Always null, so the default notificationName also returns null here.
        override fun name(userId: String?): String? = null
    }
}
