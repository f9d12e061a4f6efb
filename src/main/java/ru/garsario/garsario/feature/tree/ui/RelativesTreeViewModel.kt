package ru.garsario.garsario.feature.tree.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.tree.family.KinDraft
import ru.garsario.garsario.feature.tree.family.KinMatch
import ru.garsario.garsario.feature.tree.family.KinTree
import ru.garsario.garsario.feature.tree.family.data.KinRepository

// Редактор родственников: мутации KinTree отдаются в репозиторий. Здесь
// только оболочка: busy-блокировка повторных тапов, ход save + доска из репо,
// а при удалении — снимок tree и закрытие экрана.
@HiltViewModel
internal class RelativesTreeViewModel @Inject constructor(
    private val repo: KinRepository,
) : ViewModel() {

    /**
     * Доска: во время удаления [frozen] держит снимок дерева,
     * иначе показывается живое [KinRepository.tree].
     */
    private val frozen = MutableStateFlow<KinTree?>(null)
    /**
     * The snapshot wins over the live tree while a delete runs, so the removed person stays on the
     * board until the screen closes. Seeding with the current repo value means the board is never
     * empty before the first combined emission.
     */
    val tree: StateFlow<KinTree?> = combine(repo.tree, frozen) { live, f -> f ?: live }
        .stateIn(viewModelScope, SharingStarted.Eagerly, repo.tree.value)

    /** Идёт ли ход: мутация на лету блокирует новый тап сразу за предыдущим. */
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    /** Разовые сообщения (не удалось сохранить). */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    /** Закрыть экран (после удаления). */
    private val _closed = Channel<Unit>(Channel.CONFLATED)
    val closed = _closed.receiveAsFlow()

    fun add(anchorId: String, relation: String, draft: KinDraft) =
        save { it.addRelative(anchorId, relation, draft.toNewPerson()) != null }

    fun changeParent(childId: String, father: Boolean, relation: String, draft: KinDraft) =
        save { it.changeParent(childId, father, relation, draft.toNewPerson()) != null }

    fun edit(personId: String, draft: KinDraft) = save { t ->
        val p = t.get(personId) ?: return@save false
        if (personId == t.egoId) draft.applyToEgo(p) else draft.applyTo(p)
        true
    }

    fun delete(personId: String) {
        // Checked here as well as in save: otherwise a tap during another action would set the
        // snapshot, save would return early and nothing would ever clear it.
        if (_busy.value) return
        frozen.value = repo.tree.value
        save(onDone = { removed ->
            if (removed) _closed.trySend(Unit) else frozen.value = null
        }) { t ->
            if (personId == t.egoId || t.get(personId) == null) {
                false
            } else {
                t.removePerson(personId)
                true
            }
        }
    }

    /** Поиск пользователей через репозиторий. */
    suspend fun search(q: String): List<KinMatch> = repo.searchUsers(q)

    /**
     * Общий ход: busy-блокировка → мутация KinTree через репозиторий.
     * [onDone] — коллбэк после конца хода (отмена снимка при отказе).
     */
    private fun save(onDone: (Boolean) -> Unit = {}, change: (KinTree) -> Boolean) {
        // Taps during an action are dropped, not queued.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            var applied = false
            try {
                try {
                    applied = repo.update(change)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _messages.trySend("Не удалось сохранить: ${ApiErrors.message(e)}")
                }
            } finally {
                // Флаг снимаем всегда, в том числе при отмене.
                _busy.value = false
            }
            // Runs after busy is cleared and only if the coroutine was not cancelled. A failed
            // update leaves applied false, so delete drops its snapshot.
            onDone(applied)
        }
    }
}
