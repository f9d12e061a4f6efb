package ru.garsario.garsario.feature.contacts.data

import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.feature.chats.data.ChatListRepository

/**
 * Открытие личного чата и звонок контакту по его аккаунт-id через [ChatListRepository] (`createDirect`)
 * и [CallApi].
 */
@Singleton
class ContactActions @Inject constructor(
    private val chats: ChatListRepository,
    private val calls: CallApi,
) {
    /** Открывает личный диалог с контактом и возвращает его маршрут для перехода в чат. */
    suspend fun directChat(c: MatchedContact): ChatRoute {
        // Every call runs createDirect again; the route id is the chat id returned by the server,
        // not the contact's id.
        val id = directChatId(c)
        return ChatRoute(chatId = id, title = c.displayName, peerId = c.id, type = "direct", avatarUrl = c.avatarUrl)
    }

    /** Открывает личный диалог контакта и стартует в нём звонок. */
    suspend fun call(c: MatchedContact, video: Boolean) {
        calls.startCall(directChatId(c), c.displayName, video = video, direct = true)
    }

    /** id личного диалога: берём `id` из ответа `createDirect`. */
    private suspend fun directChatId(c: MatchedContact): String {
        val env = chats.createDirect(c.id)
        // Only a string "id" is accepted; a missing, null or numeric id throws IOException to the
        // caller instead of producing a route.
        return (env["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw IOException("сервер не вернул личный чат")
    }
}
