package ru.garsario.garsario.feature.chats.ui.subgroups

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.ui.list.familySubgroups
import ru.garsario.garsario.feature.families.data.FamiliesRepository

/**
 * Подгруппы (под-чаты) одной семьи: вход — `familyId`/`familyName` через
 * `SavedStateHandle`. Список — текущие чаты, отфильтрованные
 * [familySubgroups] по запросу; создание подгруппы — только модератору
 * ([canCreateSubgroup]: admin или moderator из [FamiliesRepository.mine]). После
 * создания — refresh + переход сразу в подгруппу ([SubgroupsEvent.Open]).
 */
@HiltViewModel
class SubgroupsViewModel @Inject constructor(
  private val chats: ChatListRepository,
  private val families: FamiliesRepository,
  auth: AuthRepository,
  savedState: SavedStateHandle,
) : ViewModel() {
  val familyId: String = savedState.get<String>("familyId").orEmpty()
  val familyName: String = savedState.get<String>("familyName").orEmpty()

  private val query = MutableStateFlow("")
  private val creating = MutableStateFlow(false)

  /**
   * Seeded from the current chat snapshot with an empty query, so the list shows before combine
   * emits; upstream stays active 5 s after the last subscriber.
   */
  val state: StateFlow<SubgroupsUiState> = combine(
    chats.current,
    query,
    families.mine,
    auth.state.map { it.user?.isAdmin == true },
    creating,
  ) { list, q, mine, isAdmin, busy ->
    SubgroupsUiState(
      query = q,
      subgroups = familySubgroups(list, familyId, q),
      canCreate = canCreateSubgroup(isAdmin, mine, familyId),
      creating = busy,
    )
  }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SubgroupsUiState(
    subgroups = familySubgroups(chats.current.value, familyId),
  ))

  /**
   * Buffered so one-shot events wait for a collector; trySend never suspends and drops an event
   * only when the buffer is full.
   */
  private val _events = Channel<SubgroupsEvent>(Channel.BUFFERED)
  val events = _events.receiveAsFlow()

  init {
    // Грузим свои вступления для canCreate.
    viewModelScope.launch { families.refreshMine() }
  }

  fun onQuery(value: String) { query.value = value }

  /**
   * Создаёт подгруппу с именем [title] (после trim): пустое имя и повторный
   * вызов во время создания ([creating]) игнорируются.
   * Успех → refresh списка и [SubgroupsEvent.Open] с маршрутом чата с
   * `familyId` семьи. Ошибка → сообщение [SubgroupsEvent.Message].
   */
  fun create(title: String) {
    val clean = title.trim()
    if (clean.isEmpty() || creating.value) return
    // Set before launch, so a second tap arriving at once already hits the guard above.
    creating.value = true
    viewModelScope.launch {
      try {
        // A missing or non-primitive "id" throws and ends in the Message branch.
        val id = (chats.createSubgroup(familyId, clean)["id"] as? JsonPrimitive)?.content
          ?: error("сервер не вернул id подгруппы")
        // Awaited before Open; if it throws, the user gets a message and no navigation, though the
        // subgroup was created.
        chats.refresh()
        // familyId — семья, в которой создана подгруппа.
        _events.trySend(SubgroupsEvent.Open(
          ChatRoute(chatId = id, title = clean, type = "group", familyId = familyId),
        ))
      } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as an error by the branch below.
        throw e
      } catch (e: Exception) {
        _events.trySend(SubgroupsEvent.Message(ApiErrors.message(e)))
      } finally {
        // Reset on every path, otherwise create stays blocked.
        creating.value = false
      }
    }
  }
}
