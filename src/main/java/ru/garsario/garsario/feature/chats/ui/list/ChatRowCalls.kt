/*
 * Starts a call straight from a chat-list row. `start` runs cheap synchronous checks first. It
 * then launches one coroutine in viewModelScope that asks for permissions, re-reads the chat and
 * calls the gateway. Problems reach the UI only as texts on `errors`, and `pending` ties
 * consecutive taps together.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.calls.service.CallPermissions
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenGateway

/**
 * Звонок из строки списка без открытия самого чата: берём актуальный чат из списка,
 * проверяем `canCallFromRow`, запрашиваем разрешения и стартуем звонок через
 * `ChatScreenGateway.startCall`. После запроса разрешений звонок стартует, только если
 * не сменились эпоха сессии, текущий пользователь и сам чат. Повторный тап, пока запуск
 * ещё идёт, игнорируется.
 */
@HiltViewModel
class ChatRowCalls @Inject constructor(
    private val chats: ChatListRepository,
    private val gateway: ChatScreenGateway,
    private val permissions: CallPermissions,
    private val tokens: TokenStorage,
) : ViewModel() {

    /**
     * The buffered channel keeps error texts sent with trySend until someone collects them;
     * receiveAsFlow hands each text to only one collector.
     */
    private val messages = Channel<String>(Channel.BUFFERED)
    val errors: Flow<String> = messages.receiveAsFlow()

    /**
     * This is the job of the running launch; `start` checks it to drop taps while it is active.
     */
    private var pending: Job? = null

    fun start(row: ChatSummary, video: Boolean) {
        if (pending?.isActive == true) return
        val myId = gateway.me.value?.id ?: return
        // The snapshot is taken before the permission prompt so that its epoch can be compared
        // afterwards with the current one.
        val snapshot = tokens.snapshot()
        if (snapshot.access == null) return
        val target = chats.current.value.firstOrNull { it.id == row.id }
        if (target == null || !canCallFromRow(target, myId)) return
        pending = viewModelScope.launch {
            try {
                val granted = permissions.ensure(video)
                if (!granted) {
                    messages.trySend("Нужен доступ к микрофону/камере")
                    return@launch
                }
                // If the chat left the list during the prompt, the coroutine ends silently.
                val fresh = chats.current.value.firstOrNull { it.id == row.id } ?: return@launch
                val sessionStillValid =
                    tokens.sessionEpoch == snapshot.epoch &&
                        gateway.me.value?.id == myId &&
                        sameRowCallTarget(target, fresh) &&
                        canCallFromRow(fresh, myId)
                if (sessionStillValid) {
                    // The last argument comes from the row as checked before the prompt, not from
                    // `fresh`.
                    gateway.startCall(
                        fresh.id,
                        chatDisplayTitle(fresh),
                        video,
                        target.peerId != null,
                    )
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps scope cancellation from showing up as the failure text below.
                throw e
            } catch (e: Exception) {
                messages.trySend("Не удалось начать звонок. Попробуйте ещё раз")
            }
        }
    }
}
