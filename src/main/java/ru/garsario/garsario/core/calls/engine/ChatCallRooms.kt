package ru.garsario.garsario.core.calls.engine

import dagger.Lazy
import javax.inject.Inject
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import ru.garsario.garsario.feature.chats.data.ChatListRepository

/** [CallRoomInfo] поверх списка чатов ([ChatListRepository]), полученного через `Lazy<…>`. */
class ChatCallRooms @Inject constructor(
    private val chats: Lazy<ChatListRepository>,
) : CallRoomInfo {
    /**
     * An unknown room gives false, because a null chat never equals true.
     */
    override fun isDirect(roomId: String): Boolean {
        // Комната прямая, если у неё есть собеседник или тип "direct".
        return chats.get().chat(roomId)?.let { it.peerId != null || it.type == "direct" } == true
    }

    override suspend fun resolveDirect(roomId: String): Boolean {
        if (isDirect(roomId)) return true
        // fallback на первый снимок потока чатов.
        // RESOLVE_WAIT_MS — потолок ожидания; не дождались — считаем комнату не прямой.
        val chatsSnapshot = withTimeoutOrNull(RESOLVE_WAIT_MS) {
            // Only the first emission counts, so a room that appears in a later snapshot still
            // yields false.
            chats.get().chats.first()
        } ?: return false
        // Keep this test the same as in isDirect, or the two paths will disagree.
        return chatsSnapshot.find { it.id == roomId }?.let { it.peerId != null || it.type == "direct" } == true
    }

    private companion object {
        // 1.5 с — потолок ожидания снимка списка чатов.
        const val RESOLVE_WAIT_MS = 1500L
    }
}
