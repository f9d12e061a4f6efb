package ru.garsario.garsario.feature.calls.screen

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.db.ChatsDao

/**
 * Helpers for the call screen: lets a screenshot taken during a call be sent
 * into one of the user's chats as an ordinary [ChatOutbox] attachment.
 */
@HiltViewModel
class CallScreenshotModel @Inject constructor(
    private val auth: AuthRepository,
    private val calls: CallEngine,
    private val chats: ChatsDao,
    private val outbox: ChatOutbox,
) : ViewModel() {
    /** Current logged-in account id, or null. */
    fun account(): String? = auth.state.value.user?.id

    /**
     * True iff [account] is still the logged-in account and the call in
     * [room] is still the active one.
     */
    fun valid(room: String?, account: String?): Boolean =
        account != null &&
            auth.state.value.user?.id == account &&
            calls.state.value.active &&
            calls.state.value.roomId == room

    /**
     * Returns [room] while that chat is still cached, null otherwise.
     */
    suspend fun target(room: String?): String? {
        room ?: return null
        // Yields the id itself, not the cached row, and null when no row exists.
        return chats.get(room)?.let { room }
    }

    /** Direct and group chats a screenshot can be attached to. */
    suspend fun targets(): List<ChatSummary> =
        chats.all().map { it.toModel() }.filter { it.type == "direct" || it.type == "group" }

    /**
     * Attaches [file] as a chat photo to [targetChatId], provided the account
     * and the call are still the current ones and the target chat still
     * exists. Throws otherwise.
     */
    suspend fun send(room: String?, account: String?, file: File, targetChatId: String) {
        // Checked again at send time, because an earlier valid() result may be stale by now.
        check(account != null && auth.state.value.user?.id == account) { "Аккаунт изменился" }
        // Reads the call state once, so active and roomId are checked against the same snapshot.
        val call = calls.state.value
        check(call.active && call.roomId == room) { "Звонок уже изменился" }
        val away = chats.get(targetChatId)
        check(away != null) { "Этот чат уже недоступен" }
        val att = Attachment(
            kind = "image",
            url = "file://" + file.absolutePath,
            name = file.name,
            size = file.length(),
            mime = "image/jpeg",
        )
        // Passes the account just verified above.
        outbox.enqueueAttachments(targetChatId, listOf(att), text = "", replyTo = null, expectedAccountId = account)
    }
}
