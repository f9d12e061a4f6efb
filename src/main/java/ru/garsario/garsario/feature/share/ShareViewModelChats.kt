/*
 * Picks share-picker chat targets with ShareRanking, then applies the local name map to each one.
 */
package ru.garsario.garsario.feature.share

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.recipientWithLocalName

/**
 * Targets are chosen from the chats alone, so the names map never changes which chats appear.
 */
internal fun chatsWithLocalNames(
    chats: List<ChatSummary>,
    names: Map<String, String>,
): List<ChatSummary> = ShareRanking.targets(chats).map { recipientWithLocalName(it, names) }
