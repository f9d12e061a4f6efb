package ru.garsario.garsario.feature.statuses.data

/** Решение по аватару в ленте: чат, просмотр с первого непросмотренного статуса или выбор. */
fun statusAvatarDecision093(
    items: List<StatusItem>,
    seen: Set<String>,
): StatusAvatarDecision093 = when {
    // No statuses means the avatar opens the chat.
    items.isEmpty() -> StatusAvatarDecision093.Chat
    else -> {
        // Viewer starts at the first status not in seen; if all are seen, Choice is shown.
        val firstUnseen = items.indexOfFirst { it.id !in seen }
        if (firstUnseen >= 0) StatusAvatarDecision093.Viewer(items, firstUnseen)
        else StatusAvatarDecision093.Choice(items)
    }
}
