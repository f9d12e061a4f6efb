/*
 * Search categories, each pairing the key exchanged with the server with its display title.
 */
package ru.garsario.garsario.ui.search

enum class GlobalSearch093Category(val key: String, val title: String) {
    Photo("photo", "Фото"),
    Gif("gif", "GIF"),
    Link("link", "Ссылки"),
    Video("video", "Видео"),
    Document("document", "Документы"),
    Audio("audio", "Аудио"),
    Poll("poll", "Опросы"),
    Event("event", "События"),
}
