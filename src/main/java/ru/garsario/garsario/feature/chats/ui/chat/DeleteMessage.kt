/*
 * Deletes one chat message via gw, turning any ordinary exception into false.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import java.util.concurrent.CancellationException
import ru.garsario.garsario.feature.chats.data.ChatMessage

internal suspend fun ChatViewModel.deleteMessage(message: ChatMessage): Boolean {
    return try {
        gw.deleteMessage(chatId, message.id)
        true
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        false
    }
}
