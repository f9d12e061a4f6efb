/*
 * Checks a pushed message against local chat state and stores it before its target is opened. It
 * returns false when the caller is no longer current, a known chat has vanished, or the chat was
 * cleared after the message. Otherwise it may store a preview, replaces a matching optimistic copy
 * and upserts the message if it is new.
 */
package ru.garsario.garsario.core.push

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.db.ChatRow
import ru.garsario.garsario.feature.chats.data.db.MessageRow

internal suspend fun checkAndPreloadTarget(current: () -> Boolean, loader: PushTargetLoader076, chatId: String, knownChat: ChatRow?, seed: ChatSummary?, message: ChatMessage, body: JsonObject, messageId: String): Boolean {
    if (!current()) return false
    val currentChat = loader.db.chats().get(chatId)
    if (knownChat != null && currentChat == null) return false
    // A message created at or before clearedAt is dropped, e.g. clearedAt 1000 and createdAt 1000
    // returns false.
    currentChat?.clearedAt?.let { if (message.createdAt.toEpochMilli() <= it) return false }
    // Store a chat preview for the bound owner; give up if there is no owner
    // or the preview could not be stored.
    if (loader.preparePreview135) {
        val user = pushBindingOwner128(loader.tokens)?.user ?: return false
        val chatForPreview = currentChat ?: seed?.let { summary -> ChatRow.from(summary, Int.MIN_VALUE) }
        if (persistPushChatPreview135(loader.db, chatForPreview, message, user) == null) return false
    }
    // clientId counts only as a JSON string of 1 to 64 characters.
    val clientId = (body["clientId"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.length in 1..64 }
    val optimistic = clientId?.let { loader.db.messages().get(it)?.toModel() }
    if (optimistic?.isLocal == true && optimistic.chatId == chatId && optimistic.senderId == message.senderId) loader.db.messages().delete(optimistic.id)
    val already = loader.db.messages().get(messageId) != null
    if (!already) {
        // The newest server timestamp is read before the upsert adds this message.
        loader.boundary?.preserve(chatId, loader.db.messages().newestServerAt(chatId)) { current() }
        loader.db.messages().upsert(MessageRow.from(message))
    }
    // Staleness after writing throws instead of returning false.
    if (!current()) throw PushTargetLoader076.StaleTarget076()
    return true
}
