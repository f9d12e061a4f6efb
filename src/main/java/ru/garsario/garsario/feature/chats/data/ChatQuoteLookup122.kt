package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.Flow

/** The original of a quoted message: as cached locally, and resolved (cache first, then the server). */
interface ChatQuoteLookup122 {
    fun observeCached(chatId: String, id: String, stillVisible: () -> Boolean): Flow<ChatMessage?>

    suspend fun resolve(chatId: String, id: String, stillVisible: () -> Boolean): ChatMessage?
}
