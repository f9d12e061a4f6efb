package ru.garsario.garsario.core.push

import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.chats.data.ChatSummary

const val MAX_LINES = 8

fun messageTag(chatId: String): String = "message:$chatId"

fun missedTag(chatId: String): String = "missed_call:$chatId"

/**
 * Keeps only the newest 8 lines; adding a ninth drops the oldest.
 */
fun appendLine(lines: List<String>, line: String): List<String> =
    (lines + line).takeLast(MAX_LINES)

// IDs of chats whose unread count went from positive to zero since the previous snapshot.
fun chatsJustRead(before: Map<String, Int>?, now: List<ChatSummary>): List<String> =
    if (before == null) {
        // No previous snapshot to compare against.
        emptyList()
    } else {
        // Chats absent from before count as 0, so newly seen chats are never reported.
        now.filter { it.unread == 0 && (before[it.id] ?: 0) > 0 }.map { it.id }
    }

/**
 * Picks the first non-blank name in order, skipping a title equal to "HEON" in any case. The
 * result is trimmed; otherwise a fallback text is used.
 */
fun messageSenderTitle086(
    local: String?,
    server: String?,
    directChat: String?,
    title: String,
): String = listOf(
    local,
    server,
    directChat,
    title.takeUnless { it.equals("HEON", ignoreCase = true) },
).firstNotNullOfOrNull { it?.takeIf(String::isNotBlank)?.trim() } ?: "Новое сообщение"

fun newMessagesLabel(n: Int): String = RuPlural.newMessages.count(n)
