/*
 * Lists the sections under moderation, each with its URL path segment, a label, a fallback title
 * and a title field name.
 */
package ru.garsario.garsario.feature.moderation.data

enum class ContentKind(val path: String, val label: String, val fallbackTitle: String, val titleField: String) {
    Event("events", "Мероприятие", "Мероприятие", "title"),
    Announcement("announcements", "Объявление", "Объявление", "text"),
    Poll("polls", "Голосование", "Голосование", "question"),
}
