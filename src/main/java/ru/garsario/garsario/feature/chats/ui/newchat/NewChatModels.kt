/*
 * Builds a new chat's title from the typed text or, when that is blank, from each selected user's
 * first name or login joined with commas, clipped to CHAT_TITLE_MAX. It also reads optional string
 * fields from JSON objects.
 */
package ru.garsario.garsario.feature.chats.ui.newchat

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

const val CHAT_TITLE_MAX = 120

const val MIN_PEOPLE_QUERY = 2

/** Явное название из поля, иначе стабильный fallback из выбранных участников (без phone/id). */
fun newChatTitle(
    input: String,
    selected: List<UserPick>,
): String {
    val typed = input.trim()
    if (typed.isNotEmpty()) return typed.clip(CHAT_TITLE_MAX)
    val fallback =
        selected
            .mapNotNull { user ->
                user.firstName?.trim()?.takeIf(String::isNotEmpty)
                    ?: user.login?.trim()?.takeIf(String::isNotEmpty)
            }
            .joinToString(", ")
            .clip(CHAT_TITLE_MAX)
    return fallback.ifEmpty { "Новый чат" }
}

/**
 * Keeps max-1 characters, trims trailing spaces and appends an ellipsis, so the result never
 * exceeds max; e.g. 130 characters become 119 plus "…", giving 120.
 */
private fun String.clip(max: Int): String =
    if (length <= max) this else take(max - 1).trimEnd() + "…"

/** Текстовое значение по ключу; отсутствие/JSON-null → null (не literal "null"). */
internal fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
