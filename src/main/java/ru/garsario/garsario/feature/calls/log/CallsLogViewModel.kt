package ru.garsario.garsario.feature.calls.log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.calls.CallApi
import ru.garsario.garsario.feature.contacts.data.ContactNameLookup

/** Экран «Звонки»: журнал звонков с пагинацией. */
@HiltViewModel
class CallsLogViewModel @Inject constructor(
    private val repo: CallsLogRepository,
    private val calls: CallApi,
    private val contactNames: ContactNameLookup = ContactNameLookup.None,
) : ViewModel() {

    /**
     * hasMore is derived from the cursor: a null nextBefore means there is no next page.
     */
    data class UiState(
        val items: List<CallLogEntry> = emptyList(),
        val nextBefore: String? = null,
        val loading: Boolean = true,      // только самый первый заход (список ещё пуст)
        val loadingMore: Boolean = false, // подгрузка следующей страницы (курсор)
        /** Идёт pull-to-refresh при уже показанном списке — индикатор сверху, без мигания. */
        val refreshing: Boolean = false,
        val error: String? = null,
    ) { val hasMore get() = nextBefore != null }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // Записи без подставленных локальных имён: нужны, чтобы пере-нейм сработал и когда имена
    // контактов подгрузились ПОСЛЕ первого рендера.
    private var rawItems: List<CallLogEntry> = emptyList()

    /** Поколение запросов: ответ устаревшего запроса не перезаписывает свежее состояние. */
    private var requestId = 0

    init {
        load()
        // Пере-нейм на каждое изменение имён контактов: обновляем только items, прочие поля не трогаем.
        viewModelScope.launch {
            contactNames.names.collect {
                // CAS-цикл, чтобы не затереть одновременное обновление состояния.
                while (true) {
                    val current = _state.value
                    val updated = rawItems.map { namedEntry(it) }
                    // Retries until no concurrent update slipped in. Names are rebuilt from
                    // rawItems on each try, so a retry uses the latest list.
                    if (_state.compareAndSet(current, current.copy(items = updated))) break
                }
            }
        }
    }

    private fun named(state: UiState): UiState {
        // The input must hold server items without local names; they become the base for later
        // renames.
        rawItems = state.items
        return state.copy(items = rawItems.map { namedEntry(it) })
    }

    // Локальное имя контакта важнее серверного: для заголовка — только у direct-записей (по peerId),
    // для звонящего — по callerId. Иначе остаются chatTitle / callerName с сервера.
    private fun namedEntry(e: CallLogEntry): CallLogEntry {
        // Reads the names map at call time, so each rename uses the latest names.
        val names = contactNames.names.value
        val chat = (if (e.isDirect) e.peerId?.let { names[it] } else null) ?: e.chatTitle
        val caller = e.callerId?.let { names[it] } ?: e.callerName
        return e.copy(chatTitle = chat, callerName = caller)
    }

    /** Первая страница: при пустом списке сначала сохранённый снимок, затем сеть.
     *  Ответы устаревшего запроса отбрасываются по [requestId]. */
    fun load() {
        val id = ++requestId
        // The spinner is shown only on an empty list, so a shown list is not hidden by a reload.
        _state.update { it.copy(loading = it.items.isEmpty(), error = null) }
        viewModelScope.launch {
            // Список пуст — показываем сохранённую первую страницу сразу, до сети.
            if (_state.value.items.isEmpty()) {
                // Ошибка чтения снимка не рушит экран — просто не показываем кэш.
                val saved = runCatching { repo.savedFirstPage() }.getOrNull()
                // Снимок показываем, только если запрос ещё актуален и список всё ещё пуст.
                if (saved != null && !saved.items.isNullOrEmpty()
                    && id == requestId && _state.value.items.isEmpty()
                ) {
                    _state.value = named(
                        UiState(
                            items = saved.items,
                            nextBefore = saved.nextBefore,
                            loading = false,
                        ),
                    )
                }
            }
            try {
                val p = repo.history()
                if (id != requestId) return@launch
                _state.value = named(UiState(items = p.items, nextBefore = p.nextBefore, loading = false))
                // Ответ не принёс счётчик пропущенных — запрашиваем его отдельно.
                if (p.missedUnseen == null) repo.refreshMissed()
            } catch (ce: CancellationException) {
                // Rethrown so a cancelled scope is not shown as a load error.
                throw ce
            } catch (e: Exception) {
                // Устаревший провал (после refresh()/новой load()) не трогает свежее состояние.
                if (id != requestId) return@launch
                // Полноэкранная ошибка — только на пустом списке; иначе остаются показанные items.
                _state.update { s ->
                    s.copy(
                        loading = false, loadingMore = false, refreshing = false,
                        error = if (s.items.isEmpty()) {
                            "Не удалось загрузить журнал звонков.\nПроверьте подключение к интернету."
                        } else null,
                    )
                }
            }
        }
    }

    /** Pull-to-refresh: тот же запрос первой страницы, но поверх уже показанного
     *  списка — без loading=true. При провале гасит [UiState.refreshing] и флаги загрузки. */
    fun refresh() {
        val id = ++requestId
        _state.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            try {
                val p = repo.history()
                if (id != requestId) return@launch
                // A fresh UiState resets refreshing, loadingMore and error to their defaults in
                // one step.
                _state.value = named(UiState(items = p.items, nextBefore = p.nextBefore, loading = false))
                // Тот же fallback, что в load().
                if (p.missedUnseen == null) repo.refreshMissed()
                // refreshing гасится новым UiState — стейт собирается целиком.
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                // Only the current request may clear the flags; a newer request owns them.
                // Superseded load()/loadMore() exit early, so their flags are cleared here too.
                if (id == requestId) _state.update { it.copy(loading = false, loadingMore = false, refreshing = false) }
            }
        }
    }

    fun loadMore() {
        val s = _state.value
        val cursor = s.nextBefore
        // A null cursor means the last page was reached. Skips while a page or the first load is
        // in flight, or while the full-screen error is shown.
        if (cursor == null || s.loadingMore || s.loading || s.error != null) return
        // Does not bump requestId. A load() or refresh() started meanwhile makes this page stale,
        // so it is not appended to a replaced first page.
        val id = requestId
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val p = repo.history(cursor)
                if (id != requestId) return@launch
                // Appends to rawItems, not to the shown items, so names are reapplied over the
                // whole list and rawItems stays free of local names.
                _state.update { named(it.copy(items = rawItems + p.items, nextBefore = p.nextBefore, loadingMore = false)) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                if (id == requestId) _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    /** Перезвон из лога: тип звонка (audio/video) берётся из записи. */
    fun call(e: CallLogEntry) =
        // Direct: локальное имя по peerId, как в списке. Иначе серверный chatTitle.
        calls.startCall(e.chatId, (if (e.isDirect) e.peerId?.let { contactNames.name(it) } else null) ?: e.chatTitle ?: "Звонок",
            video = e.video, direct = e.isDirect)

    /** Обновить счётчик пропущенных звонков. */
    fun refreshMissed() = repo.refreshMissed()
}
