package ru.garsario.garsario.feature.profile.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Профильные ключи «User.settings»: «notifications» и «privacy» — две
 * независимые секции.
 *
 * Построение «settings» = merge (чужие ключи сохраняются).
 */
object ProfileSettings {
    /** Секции User.settings. Значение ключа — bool, дефолты ниже. */
    const val NOTIFICATIONS = "notifications"
    const val PRIVACY = "privacy"

    /** По умолчанию тумблеры уведомлений включены. */
    const val NOTIFICATIONS_DEFAULT = true

    /** Дефолт тумблеров приватности. */
    const val PRIVACY_DEFAULT = false

    /** Тумблеры уведомлений: ключ → лейбл, в порядке показа. */
    val notificationItems: Map<String, String> = linkedMapOf(
        "messages" to "Сообщения",
        "calls" to "Звонки",
        "tree" to "Заявки и изменения древа",
        "membership" to "Заявки на вступление",
        "feed" to "Лента и комментарии",
        "events" to "Мероприятия",
    )

    /** Тумблеры приватности: ключ → лейбл, в порядке показа. */
    val privacyItems: Map<String, String> = linkedMapOf(
        "showPhone" to "Телефон",
        "showBirthDate" to "Дата рождения",
        "showGender" to "Пол",
        "showMaritalStatus" to "Семейный статус",
        "showBio" to "О себе",
    )

    /** Ключ privacy «скрывать время последней активности». */
    const val HIDE_LAST_SEEN = "hideLastSeen"

    /**
     * Явное чтение bool-тумблеров (settings[section][key]), фолбэк [fallback].
     * Учитывается только JSON-boolean (не строка), иначе fallback.
     */
    fun readFlags(settings: JsonObject?, section: String, keys: Collection<String>, fallback: Boolean): Map<String, Boolean> {
        // If the section is missing or is not an object, every key gets fallback.
        val obj = settings?.get(section) as? JsonObject
        return keys.associateWith { key ->
            val b = (obj?.get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            b ?: fallback
        }
    }

    /**
     * Merge флагов раздела в settings без потери чужих ключей: прочие ключи
     * раздела и прочие секции сохраняются.
     */
    fun withFlags(settings: JsonObject?, section: String, flags: Map<String, Boolean>): JsonObject {
        val current = settings ?: JsonObject(emptyMap())
        val sectionObj = current[section] as? JsonObject ?: JsonObject(emptyMap())
        // Map plus lets flags overwrite matching keys and keeps the rest. Example: {a:true,x:1} +
        // {a:false} gives {a:false,x:1}.
        val updated = sectionObj + flags.mapValues { JsonPrimitive(it.value) }
        // A section value that is not an object is replaced by one holding only these flags.
        return JsonObject(current + (section to JsonObject(updated)))
    }
}
