package ru.garsario.garsario.feature.moderation.data

import kotlinx.serialization.json.JsonObject

/**
 * Запись очереди на проверку: заголовок и название семьи, к которой она относится.
 */
data class PendingContent(
    val id: String,
    val kind: ContentKind,
    val title: String,
    val familyName: String,
) {
    /**
     * Only a missing id fails parsing (IllegalStateException). A missing title uses the kind's
     * fallback title, and a missing family object or name gets a fixed placeholder.
     */
    companion object {
        // id + поле заголовка (своё для каждого вида) + имя семьи из вложенного объекта.
        fun fromJson(kind: ContentKind, j: JsonObject): PendingContent = PendingContent(
            id = j.str("id") ?: error("запись без id"),
            kind = kind,
            title = j.str(kind.titleField) ?: kind.fallbackTitle,
            familyName = (j["family"] as? JsonObject)?.str("name") ?: "Фамилия",
        )
    }
}
