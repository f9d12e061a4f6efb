package ru.garsario.garsario.feature.chats.data

/**
 * Up to 12 chats with a last message newer than their clear time, unread first, then newest first,
 * one entry per chat id.
 */
internal fun inboxCandidates120(chats: List<ChatSummary>): List<InboxChat120> = chats
    .mapNotNull { chat ->
        val time = chat.lastAt?.toEpochMilli() ?: return@mapNotNull null
        if (chat.id.isBlank()) return@mapNotNull null
        // A last message at or before the clear time was cleared, so the chat is skipped.
        if (chat.clearedAt != null && time <= chat.clearedAt.toEpochMilli()) return@mapNotNull null
        // Sorting runs before distinctBy, so for a repeated id the unread or newest entry is kept.
        InboxChat120(chat.id, time, chat.unread > 0 || chat.markedUnread)
    }
    .sortedWith(compareByDescending<InboxChat120> { it.unread }.thenByDescending { it.at })
    .distinctBy { it.id }
    .take(12)
