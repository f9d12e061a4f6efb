package ru.garsario.garsario.feature.contacts.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.Names

/**
 * Синхронизированный контакт. Всё, кроме [localName], разбирается из JSON
 * в [fromJson].
 */
data class MatchedContact(
    val id: String,
    val login: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val middleName: String? = null,
    val maidenName: String? = null,
    val avatarUrl: String? = null,
    val phone: String? = null,
    /** Локальное имя: если не пустое, показывается вместо серверного. */
    val localName: String? = null,
) {
    val fullName: String get() = Names.composeFullName(lastName, firstName, middleName, maidenName)
    /**
     * A blank localName falls back to fullName.
     */
    val displayName: String get() = localName?.takeIf { it.isNotBlank() } ?: fullName
    val loginLabel: String get() = "@$login"

    /**
     * Локальный матч контакта по строке поиска.
     *
     * Телефонный запрос сравнивается по цифрам номера, а затем по ключу
     * [phoneKey]; текстовый — по словам среди имён и логина.
     */
    internal fun matchesSearch(query: String): Boolean {
        val q = query.trim()
        // A blank query matches every contact.
        if (q.isEmpty()) return true
        val queryDigits = q.filter { it.isDigit() }
        // Телефонный запрос — сравниваем только по цифрам.
        if (queryDigits.isNotEmpty() && q.all { it.isDigit() || it.isWhitespace() || it in "+()-." }) {
            // Punctuation is dropped on both sides, so "(900) 12" finds "+7 900 123" through the
            // digits "90012".
            if (phone.orEmpty().filter { it.isDigit() }.contains(queryDigits)) return true
            val key = phone?.let(::phoneKey)
            // If the query has no phoneKey, its bare digits are searched in the stored phone's
            // key.
            if (key != null && key.contains(phoneKey(q) ?: queryDigits)) return true
            return false
        }
        // Текстовый запрос: каждое слово должно встретиться в любом из полей.
        val haystack = listOfNotNull(localName, fullName, loginLabel)
        val words = q.split(Regex("\\s+"))
        // Trimming leaves no empty words. A query like "ivan pet" needs both words, each in any
        // field.
        return words.all { w -> haystack.any { it.contains(w, ignoreCase = true) } }
    }

    companion object {
        fun fromJson(j: JsonObject): MatchedContact = MatchedContact(
            id = j.str("id") ?: error("человек без id"),
            login = j.str("login").orEmpty(),
            firstName = j.str("firstName").orEmpty(),
            lastName = j.str("lastName").orEmpty(),
            middleName = j.str("middleName"),
            maidenName = j.str("maidenName"),
            avatarUrl = j.str("avatarUrl"),
            phone = j.str("phone"),
        )
    }
}

/**
 * Only JSON strings count: a number, null, object or array yields null, so a numeric "id" makes
 * fromJson fail with error.
 */
private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
