/*
 * Drives a user card screen. load publishes Loading, Ready or Failed through state, showing a
 * cached profile first and replacing it with the fresh one. A new load cancels the previous one,
 * so only the latest request writes to state. directChatId and startCall are separate one-shot
 * actions the screen invokes itself.
 */
package ru.garsario.garsario.feature.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.profile.data.PublicCard
import ru.garsario.garsario.feature.users.data.UsersRepository

/**
 * Публичная карточка пользователя: загрузка профиля, прямой чат и звонок.
 */
@HiltViewModel
class UserCardViewModel @Inject constructor(
    private val users: UsersRepository,
    private val chats: ChatListRepository,
    private val calls: CallApi,
    private val auth: AuthRepository,
) : ViewModel() {
    /**
     * Ready can be set twice in one load: first from the cache, then from the network.
     */
    sealed interface CardState {
        data object Loading : CardState
        data class Ready(val card: PublicCard) : CardState
        data class Failed(val message: String) : CardState
    }

    /** Мой id или null, если пользователь не вошёл. */
    val myId: String? get() = auth.state.value.user?.id

    private val _state = MutableStateFlow<CardState>(CardState.Loading)
    val state: StateFlow<CardState> = _state.asStateFlow()

    /** Держим только последнюю загрузку — предыдущая отменяется. */
    private var loadJob: Job? = null

    /**
     * Calling again with the same id refreshes the card, and the cached card is shown again before
     * the network result arrives.
     */
    fun load(userId: String) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Сначала показываем сохранённую карточку, если она есть.
            // Ошибка чтения кэша не мешает дальнейшей загрузке.
            val cached = runCatching {
                users.savedPublicProfile(userId)?.let(PublicCard::fromJson)
            }.getOrNull()
            // This resets to Loading when nothing is cached, so a card left from a previous userId
            // does not stay on screen.
            _state.value = if (cached != null) CardState.Ready(cached) else CardState.Loading
            try {
                _state.value = CardState.Ready(PublicCard.fromJson(users.publicProfile(userId)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Сохранённая карточка уже на экране — ошибку обновления не показываем.
                if (cached == null) _state.value = CardState.Failed(ApiErrors.message(e))
            }
        }
    }

    /** Id прямого чата с пользователем, полученный через createDirect. */
    suspend fun directChatId(userId: String): Result<String> =
        runCatching {
            // Any failure here, including a response without a string id, comes back as
            // Result.failure rather than being thrown.
            val chat = chats.createDirect(userId)
            (chat["id"] as? JsonPrimitive)?.contentOrNull ?: error("чат без id")
        }

    fun startCall(chatId: String, title: String) {
        calls.startCall(chatId, title, false, true)
    }
}
