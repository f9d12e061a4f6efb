package ru.garsario.garsario.core.realtime

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Событие сокета: имя и JSON-payload (или null, если событие без тела).
 *
 * Известные события приходят подклассами с разобранными полями ([of] — там, где их принимает
 * [SocketService]); имя и payload у подкласса те же, так что разбор по [name] видит все события.
 */
open class SocketEvent(val name: String, open val data: JsonElement?, val originEpoch084: Long? = null) {

    override fun toString(): String = "SocketEvent($name)"

    /** Событие чата: payload — объект со строковым `chatId`; [userId] — кого оно касается, если назван. */
    abstract class OfChat(name: String, final override val data: JsonObject, originEpoch084: Long?) :
        SocketEvent(name, data, originEpoch084) {
        val chatId: String = data.string("chatId").orEmpty()
        val userId: String? = data.string("userId")
    }

    /** `message:new`; [data] — сообщение. */
    class MessageNew(data: JsonObject, originEpoch084: Long?) : OfChat("message:new", data, originEpoch084)

    /** `message:edited`; [data] — сообщение после правки. */
    class MessageEdited(data: JsonObject, originEpoch084: Long?) : OfChat("message:edited", data, originEpoch084)

    /** `message:deleted {chatId, id}`. */
    class MessageDeleted(data: JsonObject, originEpoch084: Long?) : OfChat("message:deleted", data, originEpoch084)

    /** `message:reaction {chatId, id, reactions}`. */
    class MessageReaction(data: JsonObject, originEpoch084: Long?) : OfChat("message:reaction", data, originEpoch084)

    /** `chat:read {chatId, userId}`: [userId] прочитал чат. */
    class ReadUpdated(data: JsonObject, originEpoch084: Long?) : OfChat("chat:read", data, originEpoch084)

    /** `chat:typing {chatId, userId, name, typing}`; [label] — имя того, кто печатает. */
    class TypingUpdate(data: JsonObject, originEpoch084: Long?) : OfChat("chat:typing", data, originEpoch084) {
        val typing: Boolean = data.flag("typing") == true
        val label: String = data.string("name").orEmpty()
    }

    /** `chat:member-updated` с `clearedAt`: участник очистил чат. */
    class ChatCleared(data: JsonObject, originEpoch084: Long?) : OfChat(MEMBER_UPDATED, data, originEpoch084)

    /** `chat:member-updated` с `pinned`. */
    class ChatPinUpdated(data: JsonObject, originEpoch084: Long?) : OfChat(MEMBER_UPDATED, data, originEpoch084) {
        val isPinned: Boolean = data.flag("pinned") == true
    }

    /** `chat:member-updated` с `muted`. */
    class ChatMuteUpdated(data: JsonObject, originEpoch084: Long?) : OfChat(MEMBER_UPDATED, data, originEpoch084) {
        val isMuted: Boolean = data.flag("muted") == true
    }

    /** `chat:member-updated` с `favorite`. */
    class ChatFavoriteUpdated(data: JsonObject, originEpoch084: Long?) : OfChat(MEMBER_UPDATED, data, originEpoch084) {
        val isFavorite: Boolean = data.flag("favorite") == true
    }

    /** `call:ongoing`: идёт звонок, в который зовут. */
    class IncomingCall(override val data: JsonElement, originEpoch084: Long?) : SocketEvent("call:ongoing", data, originEpoch084)

    /** `call:cancelled`: звонок отменён. */
    class CallEnded(override val data: JsonElement, originEpoch084: Long?) : SocketEvent("call:cancelled", data, originEpoch084)

    /** `post*` / `comment*`. */
    class Posts(name: String, data: JsonElement?, originEpoch084: Long?) : SocketEvent(name, data, originEpoch084)

    /** `channel:*`. */
    class Channels(name: String, data: JsonElement?, originEpoch084: Long?) : SocketEvent(name, data, originEpoch084)

    /** `app:update`: вышла новая версия. */
    class UpdateAvailable(data: JsonElement?, originEpoch084: Long?) : SocketEvent("app:update", data, originEpoch084)

    /** `socket:connected`: сокет (пере)подключился. */
    class Reconnected(originEpoch084: Long?) : SocketEvent(SocketService.EVENT_SOCKET_CONNECTED, null, originEpoch084)

    companion object {
        private const val MEMBER_UPDATED = "chat:member-updated"

        /** Событие по имени и payload: подкласс для известного события, иначе плоская форма. */
        fun of(name: String, data: JsonElement?, originEpoch084: Long? = null): SocketEvent {
            val chat = (data as? JsonObject)?.takeIf { it.string("chatId") != null }
            return when {
                name == SocketService.EVENT_SOCKET_CONNECTED -> Reconnected(originEpoch084)
                name == "app:update" -> UpdateAvailable(data, originEpoch084)
                name == "call:ongoing" && data != null -> IncomingCall(data, originEpoch084)
                name == "call:cancelled" && data != null -> CallEnded(data, originEpoch084)
                name.startsWith("channel:") -> Channels(name, data, originEpoch084)
                name.startsWith("post") || name.startsWith("comment") -> Posts(name, data, originEpoch084)
                chat == null -> SocketEvent(name, data, originEpoch084)
                name == "message:new" -> MessageNew(chat, originEpoch084)
                name == "message:edited" -> MessageEdited(chat, originEpoch084)
                name == "message:deleted" -> MessageDeleted(chat, originEpoch084)
                name == "message:reaction" -> MessageReaction(chat, originEpoch084)
                name == "chat:read" -> ReadUpdated(chat, originEpoch084)
                name == "chat:typing" -> TypingUpdate(chat, originEpoch084)
                name != MEMBER_UPDATED -> SocketEvent(name, data, originEpoch084)
                "clearedAt" in chat -> ChatCleared(chat, originEpoch084)
                chat.flag("pinned") != null -> ChatPinUpdated(chat, originEpoch084)
                chat.flag("muted") != null -> ChatMuteUpdated(chat, originEpoch084)
                chat.flag("favorite") != null -> ChatFavoriteUpdated(chat, originEpoch084)
                else -> SocketEvent(name, data, originEpoch084)
            }
        }
    }
}

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun JsonObject.flag(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
