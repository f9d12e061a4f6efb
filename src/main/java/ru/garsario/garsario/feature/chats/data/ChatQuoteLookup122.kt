package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.Flow

/** Finds the original of a quoted message, from the local cache first and then the server. */
interface ChatQuoteLookup122 {
    /** The cached original, updated while the cache changes; null while it is not known. */
    fun observeCached(chatId: String, id: String, stillVisible: () -> Boolean): Flow<ChatMessage?>

    /** The original now: cached, or fetched; null when it can't be had. */
    suspend fun resolve(chatId: String, id: String, stillVisible: () -> Boolean): ChatMessage?
}
