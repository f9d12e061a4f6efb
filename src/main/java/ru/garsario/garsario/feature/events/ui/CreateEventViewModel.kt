package ru.garsario.garsario.feature.events.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.events.data.EventsRepository
import ru.garsario.garsario.feature.families.data.Family
import ru.garsario.garsario.feature.families.data.FamiliesRepository

@HiltViewModel
class CreateEventViewModel @Inject constructor(
    private val repo: EventsRepository,
    private val families: FamiliesRepository,
    activeFamily: ActiveFamily,
) : ViewModel() {

    /**
     * O formulário em edição. Começa com a família ativa no momento da
     * criação ([activeFamily]); o usuário pode escolher outra.
     * O título inicial chega **uma vez** via [start].
     */
    data class Form(
        val title: String = "",
        val titleError: String? = null,
        val location: String = "",
        val description: String = "",
        /** Por padrão começa **amanhã**, no mesmo horário, sem segundos. */
        val start: LocalDateTime = defaultStart(),
        val familyId: String? = null,
        val saving: Boolean = false,
        val sentForModeration: Boolean = false,
        val done: Boolean = false,
    )

    /** O formulário + as famílias de onde a vaga pode ser aberta. */
    data class UiState(
        val form: Form,
        /** Famílias com participação aprovada. */
        val families: List<Family>,
    )

    /**
     * The active family is read only once, so later changes to it don't reach this form.
     */
    private val _form = MutableStateFlow(Form(familyId = activeFamily.id.value))

    /**
     * Collection starts eagerly. Until `mine` emits, `families` is empty, and a null list is
     * treated as empty.
     */
    val state: StateFlow<UiState> =
        combine(_form, families.mine) { form, mine ->
            UiState(form, mine.orEmpty().filter { it.isApproved }.map { it.family })
        }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState(_form.value, emptyList()))

    /**
     * Messages are buffered until collected, and each one reaches only one collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    private var started = false

    init {
        viewModelScope.launch { families.refreshMine() }
    }

    /**
     * Aplica o título inicial. Roda uma vez — chamadas seguintes
     * não reescrevem o formulário.
     */
    fun start(initialTitle: String?) {
        // Later calls are ignored, so the user's edits are never overwritten by the initial title.
        if (started) return
        started = true
        if (initialTitle != null) _form.update { it.copy(title = initialTitle) }
    }

    fun setTitle(value: String) =
        _form.update { it.copy(title = value, titleError = null) }

    fun setLocation(value: String) =
        _form.update { it.copy(location = value) }

    fun setDescription(value: String) =
        _form.update { it.copy(description = value) }

    fun setStart(value: LocalDateTime) =
        _form.update { it.copy(start = value) }

    fun setFamily(id: String?) =
        _form.update { it.copy(familyId = id) }

    fun submit() {
        // The snapshot is taken before launching, so edits made while saving are not sent. The
        // `saving` check below blocks a second submit until this one ends.
        val f = _form.value
        if (f.saving) return
        // A title made only of spaces counts as empty. `setTitle` clears the error again.
        if (f.title.trim().isEmpty()) {
            _form.update { it.copy(titleError = "Укажите название") }
            return
        }
        _form.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                val event = repo.create(
                    title = f.title.trim(),
                    description = f.description.trim(),
                    location = f.location.trim(),
                    startsAt = f.start.atZone(ZoneId.systemDefault()).toInstant(),
                    familyId = f.familyId,
                )
                // A pending event keeps the form open so the moderation dialog can show. `done` is
                // set only in `acknowledgeModeration`.
                _form.update {
                    if (event.pendingApproval) it.copy(saving = false, sentForModeration = true)
                    else it.copy(done = true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Resetting `saving` lets the user retry with the same form.
                _form.update { it.copy(saving = false) }
                _messages.send(humanError(e))
            }
        }
    }

    /** Confirmação do diálogo de moderação: marca o formulário como concluído. */
    fun acknowledgeModeration() {
        _form.update { it.copy(sentForModeration = false, done = true) }
    }

    companion object {
        /** Início padrão: amanhã, no mesmo horário, sem segundos. */
        fun defaultStart(now: LocalDateTime = LocalDateTime.now()): LocalDateTime =
            now.plusDays(1).truncatedTo(ChronoUnit.MINUTES)

        /** O seletor de data não volta pra um dia que já passou. */
        fun firstPickDate(today: LocalDate = LocalDate.now()): LocalDate = today

        /** Teto do seletor de data — 3650 dias à frente. */
        fun lastPickDate(today: LocalDate = LocalDate.now()): LocalDate = today.plusDays(3650)

        /** O horário que abre o seletor: o do próprio `start`. */
        fun pickTime(start: LocalDateTime): LocalTime = start.toLocalTime().truncatedTo(ChronoUnit.MINUTES)
    }
}
