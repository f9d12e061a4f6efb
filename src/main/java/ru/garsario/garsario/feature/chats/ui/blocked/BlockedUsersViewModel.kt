/*
 * Loads blocked users from the API when created and unblocks them through the chat repository,
 * exposing screen state as a StateFlow. Confirmations and errors travel as one-shot texts on a
 * buffered channel rather than in state.
 */
package ru.garsario.garsario.feature.chats.ui.blocked

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatsApi
import ru.garsario.garsario.feature.chats.ui.list.commandErrorText

@HiltViewModel
class BlockedUsersViewModel @Inject constructor(
    private val api: ChatsApi,
    private val chats: ChatListRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(BlockedUsersUiState())
    val state: StateFlow<BlockedUsersUiState> = _state.asStateFlow()

    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    init { load() }

    fun load() {
        // Clears any old error first; people keeps its last value while reloading.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val people = api.blocks().mapNotNull { BlockedUser.fromJson(it) }
                _state.update { it.copy(loading = false, people = people) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Null people, unlike an empty list, marks the load as failed.
                _state.update { it.copy(loading = false, people = null, error = commandErrorText(e)) }
            }
        }
    }

    fun unblock(p: BlockedUser) {
        _state.update { it.copy(busy = it.busy + p.userId) }
        viewModelScope.launch {
            try {
                chats.setBlocked(p.userId, false)
                // Removes the user locally rather than reloading; a null list stays null.
                _state.update { s -> s.copy(people = s.people?.filterNot { it.userId == p.userId }) }
                // trySend never suspends; the message is dropped if the buffer is full.
                _messages.trySend("${p.name} разблокирован(а)")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.trySend(commandErrorText(e))
            } finally {
                // Runs after success, failure and cancellation alike, so the busy mark is cleared
                // in every outcome.
                _state.update { it.copy(busy = it.busy - p.userId) }
            }
        }
    }
}
