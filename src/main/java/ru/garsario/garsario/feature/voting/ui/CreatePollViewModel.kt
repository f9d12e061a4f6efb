package ru.garsario.garsario.feature.voting.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.ActiveFamily
import ru.garsario.garsario.feature.events.common.humanError
import ru.garsario.garsario.feature.voting.data.Poll
import ru.garsario.garsario.feature.voting.data.PollsRepository

/**
 * Poll creation form. `setQuestion`/`setOption` edit options by a stable
 * key, not by list index, so edits stay correct while rows are added or
 * removed.
 *
 * - `removeOption` refuses to shrink the list below 2 options
 *   (`canRemoveOption`).
 * - Empty rows are dropped at submit time, not at input time, so a field
 *   still being typed in isn't treated as invalid → `submit()` only trusts
 *   [cleanOptions] (trim + drop blanks).
 */
@HiltViewModel
class CreatePollViewModel @Inject constructor(
    private val repo: PollsRepository,
    activeFamily: ActiveFamily
) : ViewModel() {

    companion object {
        /** Sent when the question is empty or fewer than 2 options remain. */
        const val NEED_QUESTION_AND_OPTIONS = "Нужен вопрос и минимум 2 варианта"
        /** Sent when the chosen deadline is not in the future. */
        const val PAST_DEADLINE = "Этот срок уже прошёл — выберите время позже"

        /** Trims each option and drops the blank ones. */
        fun cleanOptions(fields: List<OptionField>): List<String> =
            fields.map { it.text.trim() }.filter { it.isNotEmpty() }

        /** Initial date for the deadline picker: the existing deadline's date, or three days after [today]. */
        fun pickInitialDate(time: LocalDateTime?, today: LocalDate = LocalDate.now()): LocalDate =
            time?.toLocalDate() ?: today.plusDays(3)

        /** Latest selectable deadline date: one year after [today]. */
        fun lastPickDate(today: LocalDate = LocalDate.now()): LocalDate = today.plusDays(365)

        /** Initial time for the deadline picker: the existing deadline's time of day, or 20:00. */
        fun pickTime(time: LocalDateTime?): LocalTime = time?.toLocalTime() ?: LocalTime.of(20, 0)
    }

    data class OptionField(val key: Int, val text: String = "")

    data class Form(
        val question: String = "",
        /** Starts with two empty option rows. */
        val options: List<OptionField> = listOf(OptionField(0), OptionField(1)),
        val votesPublic: Boolean = false,
        val allowCustom: Boolean = false,
        val closesAt: LocalDateTime? = null,
        val saving: Boolean = false,
        /** The created poll is awaiting moderation approval. */
        val sentForModeration: Boolean = false,
        val done: Boolean = false
    ) {
        val canRemoveOption: Boolean get() = options.size > 2
    }

    /**
     * Read once, so polls go to the family that was active when the form opened.
     */
    private val familyId: String? = activeFamily.id.value

    private val _form = MutableStateFlow(Form())
    val form: StateFlow<Form> = _form.asStateFlow()

    /** One-off messages for the user. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Starts at 2 because the default form already uses keys 0 and 1. Keys are never reused after
     * removal.
     */
    private var nextKey = 2

    /** Makes sure the initial question is applied only once. */
    private var started = false

    fun start(initialQuestion: String?) {
        if (started) return
        // Set even when the question is null, so a later call never overwrites what the user
        // typed.
        started = true
        if (initialQuestion != null) _form.update { it.copy(question = initialQuestion) }
    }

    fun setQuestion(v: String) = _form.update { it.copy(question = v) }

    fun setOption(key: Int, v: String) = _form.update { f ->
        f.copy(options = f.options.map { if (it.key == key) it.copy(text = v) else it })
    }

    fun addOption() = _form.update { f -> f.copy(options = f.options + OptionField(nextKey++)) }

    /** Refuses to go below the minimum number of options. */
    fun removeOption(key: Int) = _form.update { f ->
        if (!f.canRemoveOption) f else f.copy(options = f.options.filter { it.key != key })
    }

    fun setVotesPublic(v: Boolean) = _form.update { it.copy(votesPublic = v) }

    fun setAllowCustom(v: Boolean) = _form.update { it.copy(allowCustom = v) }

    /** Rejects a deadline that is not after [now]. */
    fun setDeadline(v: LocalDateTime, now: LocalDateTime = LocalDateTime.now()) {
        // A deadline equal to `now` is rejected too.
        if (!v.isAfter(now)) {
            // `send` suspends, so it runs in a coroutine.
            viewModelScope.launch { _messages.send(PAST_DEADLINE) }
            return
        }
        _form.update { it.copy(closesAt = v) }
    }

    fun clearDeadline() = _form.update { it.copy(closesAt = null) }

    fun submit() {
        // One snapshot is used for both validation and the request, so edits made while saving are
        // not sent.
        val f = _form.value
        // Ignores repeat taps while a save is in flight.
        if (f.saving) return
        val q = f.question.trim()
        val opts = cleanOptions(f.options)
        // For example, options "a", " ", "b " clean to "a", "b", which passes.
        if (q.isEmpty() || opts.size < 2) {
            viewModelScope.launch { _messages.send(NEED_QUESTION_AND_OPTIONS) }
            return
        }
        // Set before launching, so a second tap already sees the save in progress.
        _form.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                val created: Poll = repo.create(q, opts, f.votesPublic, f.allowCustom, f.closesAt, familyId)
                _form.update {
                    // Awaiting moderation keeps `done` false until [acknowledgeModeration]. On
                    // direct success `saving` stays true, so submit cannot fire again.
                    if (created.pendingApproval) it.copy(saving = false, sentForModeration = true)
                    else it.copy(done = true)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the ViewModel stops the save silently
                // instead of showing it as an error.
                throw e
            } catch (e: Exception) {
                // The form is kept as typed so the user can retry.
                _form.update { it.copy(saving = false) }
                _messages.send(humanError(e))
            }
        }
    }

    fun acknowledgeModeration() = _form.update { it.copy(sentForModeration = false, done = true) }
}
