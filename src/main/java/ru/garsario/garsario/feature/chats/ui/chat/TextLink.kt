package ru.garsario.garsario.feature.chats.ui.chat

/**
 * Распознанная ссылка в тексте сообщения. [start]/[end] — индексы в char'ах
 * исходной строки. [url] — адрес ссылки.
 */
data class TextLink(val start: Int, val end: Int, val url: String)
