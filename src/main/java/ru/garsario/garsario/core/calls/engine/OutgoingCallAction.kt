/*
 * Starts an outgoing call with this side as initiator, treating a new chat as a direct call, and
 * opens the call screen unless the call should stay minimized.
 */
package ru.garsario.garsario.core.calls.engine

import ru.garsario.garsario.app.nav.CallRoute

internal class OutgoingCallAction(
    private val engine: GroupCallEngine,
    private val chatId: String,
    private val title: String,
    private val withVideo: Boolean,
    private val minimized: Boolean,
    private val isNewChat: Boolean,
    private val inviteUserIds: List<String>?,
) {

    // Сначала завершаем предыдущий звонок, затем входим в новый.
    suspend operator fun invoke() {
        engine.finishPreviousCall(chatId)
        engine.launchJoin(
            chatId,
            withVideo,
            title,
            initiator = true,
            direct = isNewChat,
            inviteUserIds = inviteUserIds,
        )
        // Navigation happens only after launchJoin returns; the last route flag is true whenever
        // an invite list was passed, even an empty one.
        if (!minimized) engine.nav.open(CallRoute(chatId, title, withVideo, false, isNewChat, inviteUserIds != null))
    }
}
