package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.feature.chats.data.ChatMember

class ChatMentions089(
    private val scope: CoroutineScope,
    private val currentOwner: () -> ChatMentionOwner?,
    private val names: StateFlow<Map<String, String>>,
    private val fetch: suspend (ChatMentionOwner) -> List<ChatMember>?,
) {
    private val _candidates = MutableStateFlow<List<ChatMentionCandidate>>(emptyList())
    val candidates: StateFlow<List<ChatMentionCandidate>> = _candidates.asStateFlow()
    private val _members = MutableStateFlow<List<ChatMentionCandidate>>(emptyList())
    val members: StateFlow<List<ChatMentionCandidate>> = _members.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    private var owner = currentOwner()
    private var value = TextFieldValue()
    private var query: ChatMentionQuery? = null
    private var job: Job? = null
    private var generation = 0L
    private var ready = false
    private var currentMembers: List<ChatMember> = emptyList()
    private val knownMembers = linkedMapOf<String, ChatMember>()

    init {
        scope.launch {
            // A change to the names map re-renders the lists so display names stay current.
            names.collect {
                synchronizeOwner()
                render()
            }
        }
    }

    fun synchronizeOwner() {
        val value = currentOwner()
        if (value == owner) return
        close()
        owner = value
        currentMembers = emptyList()
        knownMembers.clear()
        _members.value = emptyList()
    }

    fun onInput(input: TextFieldValue) {
        value = input
        synchronizeOwner()
        val nextQuery = chatMentionQuery(input)?.takeIf { owner != null }
        if (nextQuery == null) {
            close()
            return
        }
        // A query at the same start position only re-filters the loaded members instead of
        // fetching again.
        val replacingInsertedMention = query?.start == nextQuery.start
        query = nextQuery
        _active.value = true
        if (replacingInsertedMention) {
            render()
        } else {
            load()
        }
    }

    fun close() {
        generation += 1
        job?.cancel()
        job = null
        query = null
        ready = false
        _active.value = false
        _loading.value = false
        _error.value = null
        _candidates.value = emptyList()
    }

    fun retry() {
        synchronizeOwner()
        // A request already in flight is not restarted.
        if (query != null && !_loading.value) load()
    }

    fun select(candidate: ChatMentionCandidate): TextFieldValue? {
        synchronizeOwner()
        // Rejects a candidate that is no longer in the list, matching both id and login.
        if (_candidates.value.none { it.id == candidate.id && it.login == candidate.login }) return null
        return insertChatMention(value, candidate)
    }

    private fun load() {
        job?.cancel()
        val activeOwner = owner ?: return
        // Bumping the generation makes every older job fail its generation checks, so a late
        // result never overwrites this request's state; close() bumps it for the same reason.
        val requestGeneration = generation + 1
        generation = requestGeneration
        ready = false
        _candidates.value = emptyList()
        _loading.value = true
        _error.value = null
        job = scope.launch {
            try {
                // A timeout yields null and is reported as the same failure as fetch returning
                // null.
                val result = withTimeoutOrNull(MEMBERS_TIMEOUT_MS) { fetch(activeOwner) }
                // Stops a job cancelled during the fetch before it writes any state.
                ensureActive()
                if (requestGeneration != generation) return@launch
                // The owner changed while fetching, so these members belong to another chat and
                // are dropped.
                if (currentOwner() != activeOwner) {
                    synchronizeOwner()
                    return@launch
                }
                if (result == null) {
                    _error.value = "Не удалось загрузить участников. Повторите попытку."
                    return@launch
                }
                currentMembers = result
                // knownMembers keeps every member loaded for this owner until the owner changes,
                // while candidates use only the latest result.
                result.forEach { knownMembers[it.id] = it }
                ready = true
                render()
            } catch (cause: CancellationException) {
                // Only the latest request resyncs the owner; the cancellation is rethrown so the
                // coroutine still ends as cancelled.
                if (requestGeneration == generation && currentOwner() != activeOwner) synchronizeOwner()
                throw cause
            } catch (_: Exception) {
                if (requestGeneration == generation && currentOwner() == activeOwner) {
                    _error.value = "Не удалось загрузить участников. Повторите попытку."
                } else {
                    synchronizeOwner()
                }
            } finally {
                // An older job must not clear the loading flag that belongs to a newer request.
                if (requestGeneration == generation) _loading.value = false
            }
        }
    }

    private fun render() {
        val activeOwner = owner ?: return
        val currentUserId = activeOwner.userId ?: return
        _members.value = knownMembers.values.mapNotNull { member ->
            val login = member.login?.takeIf { it.validMentionLogin() } ?: return@mapNotNull null
            ChatMentionCandidate(
                id = member.id,
                login = login,
                name = names.value[member.id]?.takeIf(String::isNotBlank)
                    ?: member.name.ifBlank { login },
            )
        }
        val activeQuery = query
        _candidates.value = if (ready && activeQuery != null) {
            chatMentionCandidates(currentMembers, currentUserId, names.value, activeQuery.query)
        } else {
            emptyList()
        }
    }

    companion object {
        const val MEMBERS_TIMEOUT_MS = 8_000L
    }
}
