package ru.garsario.garsario.feature.chats.ui.chat

import java.util.concurrent.CancellationException
import ru.garsario.garsario.core.api.ApiErrors

internal suspend fun ChatViewModel.callUser(userId: String, fallbackName: String, video: Boolean) {
    // Rejected before any request. If the current user is not loaded yet, the call proceeds.
    if (userId == gw.me.value?.id) {
        snack("Нельзя позвонить самому себе")
        return
    }
    try {
        val id = gw.createDirect(userId)
        gw.startCall(id, peerLabel(userId, fallbackName, null).first, video, isGroup = true)
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        snack(ApiErrors.message(failure))
    }
}
