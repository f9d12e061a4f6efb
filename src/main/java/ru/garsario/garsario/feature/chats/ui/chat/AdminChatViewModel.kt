package ru.garsario.garsario.feature.chats.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary

/// Экран чата с админами. VM — тонкая прослойка над ChatListRepository:
/// 1) берёт общий список, 2) если чат с systemKey "admins" находится —
/// отдаёт UI его summary, 3) если список уже загружен, но такого чата
/// нет — UI получает Unavailable. Loading показываем, пока список не
/// загружен и refresh не провалился.
@HiltViewModel
class AdminChatViewModel @Inject constructor(
    private val chatList: ChatListRepository,
) : ViewModel() {

    sealed interface UiState {
        data object Loading : UiState
        data object Unavailable : UiState
        /// Список чатов обновить не удалось (сеть/сервер недоступны).
        data object Offline : UiState
        data class Ready(val chat: ChatSummary) : UiState
    }

    /// Успешно ли последний refresh; true — обновить список не удалось. Нужно, чтобы
    /// при пустом списке отличить "чат админов ещё подбирается" от "связь недоступна".
    private val refreshFailed = MutableStateFlow(false)

    /**
     * Eagerly starts collecting together with the view model, so state is current before any UI
     * subscribes; it starts as Loading.
     */
    val state: StateFlow<UiState> =
        combine(chatList.chats, chatList.loaded, refreshFailed) { list, loaded, failed ->
            val adminsChat = list.firstOrNull { it.systemKey == "admins" }
            when {
                // A found admins chat takes priority over every flag, so a cached list still shows
                // the chat even after a failed refresh.
                adminsChat != null -> UiState.Ready(adminsChat)
                // This is checked before failed, so a loaded list without the thread shows
                // Unavailable, not Offline.
                loaded -> UiState.Unavailable // список загружен, но треда нет.
                failed -> UiState.Offline // refresh не удался (сервер/сеть недоступны).
                else -> UiState.Loading // список ещё не загружен.
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState.Loading)

    init {
        // refresh() returns true on success. refreshFailed changes only after refresh returns, so
        // Loading lasts until then.
        viewModelScope.launch {
            // на фоне подтягиваем свежий список и запоминаем, удалось ли.
            refreshFailed.value = !chatList.refresh()
        }
    }
}
