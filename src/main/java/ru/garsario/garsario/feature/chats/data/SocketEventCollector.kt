/*
 * Routes realtime socket events to the chat list repository: chat, message and block events
 * request a refresh, and member updates may prune cached data before requesting one. Read receipts
 * request one only when the cached tick needs it. Requests are posted through refreshRequests
 * rather than refreshing here.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.core.realtime.SocketEvent

internal class SocketEventCollector(
    private val repository: ChatListRepository,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        // Event names not listed here are ignored.
        when (value.name) {
            "chat:updated", "message:new", "message:deleted", "message:edited",
            "user:block-updated" -> repository.refreshRequests.tryEmit(Unit)
            "chat:member-updated" -> {
                val update = memberUpdate(value.data)
                if (update != null) {
                    val (chatId, action) = update
                    // A null action skips pruning, but the refresh below is still requested.
                    if (action != null) repository.pruneCleared(chatId, action)
                }
                repository.refreshRequests.tryEmit(Unit)
            }
            // Read receipts: emit a refresh only when this chat's locally cached tick can still change.
            "chat:read" -> {
                val obj = value.data as? JsonObject
                // A payload that is not an object, or has no primitive chatId, drops the event.
                val chatId = (obj?.get("chatId") as? JsonPrimitive)?.content
                if (chatId != null) {
                    val row = repository.chat(chatId)
                    if (repository.needsTickRefresh(row)) repository.refreshRequests.tryEmit(Unit)
                }
            }
        }
    }
}
