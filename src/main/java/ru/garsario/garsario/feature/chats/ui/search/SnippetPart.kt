package ru.garsario.garsario.feature.chats.ui.search

/**
 * Кусок сниппета. [match] — подстрока совпала с поиском и её надо выделить.
 */
data class SnippetPart(val text: String, val match: Boolean)
