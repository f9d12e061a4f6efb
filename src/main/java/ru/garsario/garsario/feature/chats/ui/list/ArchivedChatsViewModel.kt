/*
 * Exposes the archive screen state and a stream of one-shot messages to the UI. The state combines
 * the repository's current list, favorites and auth state, keeping only archived personal chats.
 * Row commands run in the view model scope and push their messages into a buffered channel.
 */
package ru.garsario.garsario.feature.chats.ui.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository

/**
 * Экран «Архив»: архивные личные чаты.
 *
 * Действия над строками ([commands]) выполняет [ChatRowCommands]; его сообщения приходят в [messages].
 */
@HiltViewModel
class ArchivedChatsViewModel @Inject constructor(
    private val chatList: ChatListRepository,
    auth: AuthRepository,
) : ViewModel() {
    /**
     * trySend never suspends and fails when the buffer is full; each message reaches only one
     * collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    val commands = ChatRowCommands(chatList, viewModelScope) {
        _messages.trySend(it)
    }

    /**
     * Upstream stays active for 5 seconds after the last subscriber leaves. The initial value is
     * built from current values, with empty favorites.
     */
    val state: StateFlow<ArchivedChatsUiState> = combine(chatList.current, chatList.favorites, auth.state) { list, fav, auth ->
        ArchivedChatsUiState(
            chats = archivedChats(personalChats(list)),
            favorites = fav,
            myId = auth.user?.id,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        ArchivedChatsUiState(
            chats = archivedChats(personalChats(chatList.current.value)),
            myId = auth.state.value.user?.id,
        ),
    )
}
