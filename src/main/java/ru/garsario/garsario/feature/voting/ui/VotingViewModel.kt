package ru.garsario.garsario.feature.voting.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.events.common.SectionLoad
import ru.garsario.garsario.feature.events.common.SectionProposals
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.reads.data.ReadsRepository
import ru.garsario.garsario.feature.voting.data.Poll
import ru.garsario.garsario.feature.voting.data.PollsRepository

/**
 * Раздел «Голосовалка»: лента опросов, голосование (вариантом из списка
 * или своим текстом), архивирование и удаление опросов, переход в
 * «Предложения» и ожидание ближайшего дедлайна.
 */
@HiltViewModel
class VotingViewModel @Inject constructor(
    private val repo: PollsRepository,
    private val reads: ReadsRepository,
    private val proposals: SectionProposals,
    auth: AuthRepository,
    activeFamily: ActiveFamily,
) : ViewModel() {

    /**
     * The family is read once at construction. A later change of the active family does not
     * retarget this ViewModel.
     */
    val familyId = activeFamily.id.value

    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    private val _navigation = Channel<Any>(Channel.BUFFERED)
    val navigation: Flow<Any> = _navigation.receiveAsFlow()

    private val loader = SectionLoad(
        scope = viewModelScope,
        hasData = { repo.cached(familyId) != null },
        onPullError = { _messages.send(it) },
        fetch = { repo.refresh(familyId) },
        restore = { repo.restore(familyId) },
    )

    /** `id` опросов, над которыми сейчас выполняется действие. */
    private val busy = MutableStateFlow<Set<String>>(emptySet())

    /** Текущее время; обновляется при возврате на экран и по наступлении дедлайна. */
    private val now = MutableStateFlow(Instant.now())

    /** Текущий переход в «Предложения»; пока он жив, второй не запускается. */
    private var proposalsJob: Job? = null

    /** Состояние экрана: лента, загрузка, роль админа, занятые опросы и «сейчас». */
    data class UiState(
        val polls: List<Poll>? = null,
        val load: SectionLoad.State = SectionLoad.State(),
        val isAdmin: Boolean = false,
        val busy: Set<String> = emptySet(),
        val now: Instant = Instant.now(),
    )

    private val isAdmin: Flow<Boolean> = auth.state.map { it.user?.isAdmin == true }.distinctUntilChanged()

    val state: StateFlow<UiState> = combine(
        repo.observe(familyId),
        loader.state,
        isAdmin,
        busy,
        now,
    ) { polls, load, admin, ids, instant ->
        UiState(polls = polls, load = load, isAdmin = admin, busy = ids, now = instant)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        UiState(polls = repo.cached(familyId), load = loader.state.value, isAdmin = auth.state.value.user?.isAdmin == true),
    )

    init {
        // Открыли «Голосовалку» — считаем её увиденной (см. [reads]).
        viewModelScope.launch { reads.markSeen(SECTION_KEY) }
        loader.reload()
        viewModelScope.launch {
            // A burst of repository changes within 400 ms collapses into a single reload.
            repo.changes.debounce(400).collect { loader.reload() }
        }
        watchDeadlines()
    }

    /** Ручное обновление ленты. */
    fun refresh(): Unit = loader.reload(pull = true)

    /** Повтор загрузки после ошибки. */
    fun retry(): Unit = loader.reload()

    /** Возврат на экран: обновляет «сейчас» и перезагружает ленту. */
    fun onResumed() {
        // Refreshing "now" before reloading also restarts the deadline wait, because "now" feeds
        // watchDeadlines.
        now.value = Instant.now()
        loader.reload()
    }

    /** Голос участника. Повторный тап по уже выбранному варианту — no-op. */
    fun vote(pollId: String, optionId: String) {
        val poll = findPoll(pollId) ?: return
        if (poll.myOptionId == optionId) return
        submit(poll) { repo.vote(pollId, optionId) }
    }

    /** Голос своим вариантом. Пустой или пробельный ввод — no-op. */
    fun voteCustom(pollId: String, text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        val poll = findPoll(pollId) ?: return
        submit(poll) { repo.vote(pollId, customText = clean) }
    }

    /** Перенести опрос в архив. */
    fun archive(pollId: String): Unit = act { repo.archive(pollId) }

    /** Удалить опрос. */
    fun delete(pollId: String): Unit = act { repo.remove(pollId) }

    /**
     * Переход в чат «Предложения». Успех — событие навигации, ошибка —
     * сообщение. Пока предыдущий переход не завершён, новый не запускается.
     */
    fun openProposals() {
        // A tap while a route lookup is still running does nothing.
        if (proposalsJob?.isActive == true) return
        proposalsJob = viewModelScope.launch {
            val route = try {
                proposals.route(SECTION_KEY, PROPOSALS_TITLE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (route != null) {
                _navigation.send(route)
            } else {
                _messages.send("Не удалось открыть предложения. Проверьте интернет и попробуйте ещё раз.")
            }
        }
    }

    private fun submit(poll: Poll, call: suspend () -> Unit) {
        // A second tap while a call for the same poll is running is dropped.
        if (poll.id in busy.value) return
        // Голос в опрос с истёкшим сроком не отправляем.
        if (poll.isClosed(Instant.now())) return
        busy.update { it + poll.id }
        viewModelScope.launch {
            try {
                // The inner try handles the call's failure. The outer finally releases the poll
                // even on cancellation, so it never stays busy.
                try {
                    call()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _messages.send(humanError(e))
                    // After a failed call the feed is reloaded as well as reporting the error.
                    loader.reload()
                }
            } finally {
                busy.update { it - poll.id }
            }
        }
    }

    /**
     * Unlike submit, this neither marks the poll busy nor reloads on failure. It only reports the
     * error.
     */
    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _messages.send(humanError(e))
            }
        }
    }

    /**
     * Reads the current state snapshot. While polls is still null, every action on a poll is
     * ignored.
     */
    private fun findPoll(id: String): Poll? = state.value.polls?.firstOrNull { it.id == id }

    /**
     * Ждёт ближайший дедлайн, затем обновляет «сейчас» и ленту. Новые
     * данные или новое «сейчас» перезапускают ожидание.
     */
    private fun watchDeadlines() {
        viewModelScope.launch {
            repo.observe(familyId)
                .combine(now) { polls, instant -> nextDeadline(polls.orEmpty(), instant) }
                .distinctUntilChanged()
                .collectLatest { deadline ->
                    if (deadline == null) return@collectLatest
                    val waitMs = Duration.between(Instant.now(), deadline).toMillis()
                    // Waits until the deadline plus DEADLINE_SLACK_MS. A deadline already passed
                    // clamps to zero, so a deadline 2,500 ms away gives delay(3500) and one 300 ms
                    // past gives delay(1000).
                    delay(waitMs.coerceAtLeast(0) + DEADLINE_SLACK_MS)
                    // Срок прошёл — обновляем «сейчас» и перечитываем ленту.
                    now.value = Instant.now()
                    loader.reload()
                }
        }
    }

    companion object {
        /** Ключ раздела для [ReadsRepository] и «Предложений». */
        const val SECTION_KEY = "voting"

        /** Запас после дедлайна перед обновлением. */
        private const val DEADLINE_SLACK_MS = 1_000L

        /** Заголовок для перехода в «Предложения». */
        const val PROPOSALS_TITLE = "Предложить вопрос"

        /** Ближайший срок завершения среди ещё не закрытых опросов; `null`, если ждать нечего. */
        fun nextDeadline(polls: List<Poll>, now: Instant): Instant? =
            polls.asSequence()
                .filter { !it.closed }
                .mapNotNull { it.closesAt }
                .filter { it.isAfter(now) }
                .minOrNull()
    }
}
