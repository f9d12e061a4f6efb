/*
 * Tracks an '@' mention being typed in a chat composer, loads the members of the current owner's
 * chat and publishes filtered candidates plus loading, error and active flags as StateFlows for
 * ChatMentionPanel to draw. onInput parses the caret with chatMentionQuery; a mention at a new '@'
 * position starts load, which fetches members with a timeout and hands them to render, while edits
 * at the same '@' only call render. A generation counter and a fresh currentOwner() comparison
 * make a load coroutine drop its result once a newer request, close or owner switch has happened.
 * select checks the candidate against the shown list and delegates to insertChatMention to rewrite
 * the text.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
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
import ru.garsario.garsario.ui.motion.Surface
import ru.garsario.garsario.ui.motion.TextButton

/**
 * The plain var fields below are read and written both by the public methods and by coroutines
 * launched on scope, with no locking.
 */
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

    /**
     * Snapshot of the owner; synchronizeOwner compares it with a fresh currentOwner() call to
     * detect a switch.
     */
    private var owner = currentOwner()
    private var value = TextFieldValue()
    private var query: ChatMentionQuery? = null
    private var job: Job? = null
    /**
     * Raised by close and by each load; a load coroutine only publishes when its captured number
     * still equals this.
     */
    private var generation = 0L
    /**
     * True only after a successful fetch for the current mention; until then render publishes no
     * candidates.
     */
    private var ready = false
    private var currentMembers: List<ChatMember> = emptyList()
    /**
     * Every member seen for this owner, keyed by id, with later fetches overwriting earlier
     * entries; feeds the members flow and is cleared on owner change.
     */
    private val knownMembers = linkedMapOf<String, ChatMember>()

    /**
     * Each names emission re-checks the owner and rebuilds both lists, so new display names appear
     * without refetching.
     */
    init {
        scope.launch {
            names.collect {
                synchronizeOwner()
                render()
            }
        }
    }

    /**
     * Owners are compared with ==, so an equal owner does nothing; on a switch, close cancels any
     * load and clears the query before the member caches are dropped.
     */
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
        // Same '@' start means members for this mention are loaded or loading, so only re-filter;
        // a different start, or no previous query, refetches.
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
        // Bumping first makes a running load ignore its result even if its cancellation lands
        // late.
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
        // Retries only while a mention is open and no load is running.
        if (query != null && !_loading.value) load()
    }

    fun select(candidate: ChatMentionCandidate): TextFieldValue? {
        synchronizeOwner()
        // A candidate no longer in the shown list returns null; insertChatMention also returns
        // null if the caret has left the mention.
        if (_candidates.value.none { it.id == candidate.id && it.login == candidate.login }) return null
        return insertChatMention(value, candidate)
    }

    private fun load() {
        job?.cancel()
        val activeOwner = owner ?: return
        // This request's number; every check in the coroutine compares against it.
        val requestGeneration = generation + 1
        generation = requestGeneration
        ready = false
        _candidates.value = emptyList()
        _loading.value = true
        _error.value = null
        job = scope.launch {
            try {
                // A timeout after 8000 ms yields null, handled the same as fetch returning null.
                val result = withTimeoutOrNull(MEMBERS_TIMEOUT_MS) { fetch(activeOwner) }
                // Throws if this job was cancelled during the fetch, routing to the
                // CancellationException branch.
                ensureActive()
                if (requestGeneration != generation) return@launch
                // The owner changed while fetching: drop the result and reset state for the new
                // owner.
                if (currentOwner() != activeOwner) {
                    synchronizeOwner()
                    return@launch
                }
                if (result == null) {
                    _error.value = "Не удалось загрузить участников. Повторите попытку."
                    return@launch
                }
                currentMembers = result
                result.forEach { knownMembers[it.id] = it }
                ready = true
                render()
            } catch (cause: CancellationException) {
                if (requestGeneration == generation && currentOwner() != activeOwner) synchronizeOwner()
                throw cause
            } catch (_: Exception) {
                // Only the latest request for the same owner shows the error; otherwise
                // synchronizeOwner resets if the owner changed.
                if (requestGeneration == generation && currentOwner() == activeOwner) {
                    _error.value = "Не удалось загрузить участников. Повторите попытку."
                } else {
                    synchronizeOwner()
                }
            } finally {
                // Only the latest request clears loading, so a superseded job never hides a newer
                // job's spinner.
                if (requestGeneration == generation) _loading.value = false
            }
        }
    }

    /**
     * Returns without touching the flows when there is no owner or owner userId; members lists
     * every known member with a valid login, while candidates are filtered only once ready.
     */
    private fun render() {
        val activeOwner = owner ?: return
        val currentUserId = activeOwner.userId ?: return
        _members.value = knownMembers.values.mapNotNull { member ->
            val login = member.login?.takeIf(::validMentionLogin) ?: return@mapNotNull null
            ChatMentionCandidate(
                id = member.id,
                login = login,
                displayName = names.value[member.id]?.takeIf(String::isNotBlank)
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

/**
 * One to 32 ASCII letters, digits or underscores.
 */
private val mentionLoginPattern = Regex("[A-Za-z0-9_]{1,32}")

private val mentionUrlPattern = Regex(
    "(?:[a-z][a-z0-9+.-]*://|www\\.|mailto:)[^\\s<>\"']+",
    RegexOption.IGNORE_CASE,
)

/**
 * Host with a two-letter-or-longer top label, optional port, then a required '/', '?' or '#', so
 * "example.com/x" is excluded but plain "example.com" is not.
 */
private val mentionBareUrlPattern = Regex(
    "(?:[\\p{L}\\p{N}][\\p{L}\\p{N}-]*\\.)+[\\p{L}]{2,}" +
        "(?::[0-9]+)?[/?#][^\\s<>\"']*",
    RegexOption.IGNORE_CASE,
)

/**
 * Local part, '@', then a domain; the '@' of an address falls inside its span.
 */
private val mentionEmailPattern = Regex(
    "[\\p{L}\\p{N}.!#\$%&'*+/=?^_`{|}~-]+@" +
        "[\\p{L}\\p{N}][\\p{L}\\p{N}.-]*",
)

private val mentionFragmentPattern = Regex("#[^\\s<>\"']+")

// Ranges covered by URLs, e-mail addresses and fragments, where an '@' never starts a mention.
internal fun mentionExcludedSpans(text: String): List<IntRange> =
    buildList {
        // Spans from different patterns may overlap; callers only test membership.
        listOf(
            mentionUrlPattern,
            mentionBareUrlPattern,
            mentionEmailPattern,
            mentionFragmentPattern,
        ).forEach { pattern ->
            addAll(pattern.findAll(text).map { it.range })
        }
    }

fun validMentionLogin(login: String): Boolean {
    return mentionLoginPattern.matches(login)
}

/**
 * Letters plus decimal, letter and other Unicode numbers.
 */
private fun mentionWord(codePoint: Int): Boolean {
    val type = Character.getType(codePoint)
    return Character.isLetter(codePoint) ||
        type == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
        type == Character.LETTER_NUMBER.toInt() ||
        type == Character.OTHER_NUMBER.toInt()
}

/**
 * Query text also accepts '_' and '-', and is matched against display names as well as logins.
 */
private fun mentionQueryCharacter(codePoint: Int): Boolean {
    return mentionWord(codePoint) || codePoint == '_'.code || codePoint == '-'.code
}

internal fun mentionStartBoundary(
    text: String,
    offset: Int,
): Boolean {
    if (offset == 0) return true
    val before = Character.codePointBefore(text, offset)
    return !mentionWord(before) && before !in listOf('_'.code, '@'.code, '/'.code)
}

/**
 * True at text end or before a code point that is not a word character, '_' or '@'.
 */
internal fun mentionEndBoundary(
    text: String,
    offset: Int,
): Boolean {
    if (offset == text.length) return true
    val next = Character.codePointAt(text, offset)
    return !mentionWord(next) && next != '_'.code && next != '@'.code
}

fun chatMentionQuery(value: TextFieldValue): ChatMentionQuery? {
    // No query while text is selected or an input method is composing.
    if (!value.selection.collapsed || value.composition != null) return null
    val cursor = value.selection.end.coerceIn(0, value.text.length)
    // Walk back from the cursor over query characters to find the '@' marker.
    var start = cursor
    while (start > 0) {
        val codePoint = Character.codePointBefore(value.text, start)
        if (!mentionQueryCharacter(codePoint)) break
        start -= Character.charCount(codePoint)
    }
    // Example: "hi @an" with caret 6 walks back over "an" to 4, finds '@' at 3, giving markerStart
    // 3 and query "an".
    if (start == 0 || value.text[start - 1] != '@') return null
    val markerStart = start - 1
    if (!mentionStartBoundary(value.text, markerStart)) return null
    if (mentionExcludedSpans(value.text).any {
            markerStart in it
        }
    ) {
        return null
    }
    // End extends past the caret over query characters: "@an|dy" gives query "an" but end after
    // 'y', so insertion replaces the whole word.
    var end = cursor
    while (end < value.text.length) {
        val codePoint = Character.codePointAt(value.text, end)
        if (!mentionQueryCharacter(codePoint)) break
        end += Character.charCount(codePoint)
    }
    return ChatMentionQuery(
        start = markerStart,
        end = end,
        query = value.text.substring(start, cursor),
    )
}

/**
 * Drops self, members without a valid login and repeated ids keeping the first; display name
 * prefers a non-blank names entry, then the member name, then the login; an empty query keeps
 * everyone; the sort is case-insensitive and stable for equal names.
 */
fun chatMentionCandidates(
    members: List<ChatMember>,
    self: String,
    names: Map<String, String>,
    query: String,
): List<ChatMentionCandidate> =
    members.asSequence()
        .filter { it.id != self && it.login?.let(::validMentionLogin) == true }
        .distinctBy { it.id }
        .map { member ->
            val login = member.login!!
            ChatMentionCandidate(
                id = member.id,
                login = login,
                displayName =
                    names[member.id]?.takeIf(String::isNotBlank)
                        ?: member.name.takeIf(String::isNotBlank)
                        ?: login,
            )
        }
        .filter {
            it.displayName.contains(query, ignoreCase = true) ||
                it.login.contains(query, ignoreCase = true)
        }
        .sortedWith { left, right ->
            String.CASE_INSENSITIVE_ORDER.compare(left.displayName, right.displayName)
        }
        .toList()

/**
 * Reparses the current value, so a caret moved away from the mention yields null.
 */
fun insertChatMention(
    value: TextFieldValue,
    candidate: ChatMentionCandidate,
): TextFieldValue? {
    val target = chatMentionQuery(value) ?: return null
    if (!validMentionLogin(candidate.login)) return null
    val suffix = value.text.substring(target.end)
    val mention = "@${candidate.login}"
    // Adds a space unless the remaining text already starts with whitespace.
    val separator = if (suffix.firstOrNull()?.isWhitespace() == true) "" else " "
    val text =
        value.text.substring(0, target.start) +
            mention +
            separator +
            suffix
    // Example: "hi @an|dy ok" has start 3 and suffix " ok"; inserting "@login" gives "hi @login
    // ok" and cursor 3+6+1=10, just after the existing space.
    val cursor = target.start + mention.length + if (separator.isEmpty() && suffix.isEmpty()) 0 else 1
    return TextFieldValue(text = text, selection = TextRange(cursor))
}

/**
 * Shows exactly one state in priority order: loading, error with retry, empty message, then the
 * candidate list; loading and error text are polite live regions for screen readers.
 */
@Composable
fun ChatMentionPanel(
    candidates: List<ChatMentionCandidate>,
    loading: Boolean,
    error: String?,
    onSelect: (ChatMentionCandidate) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier.fillMaxWidth().testTag("chat-mentions-panel089"),
        tonalElevation = 3.dp,
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text("Упомянуть участника", style = MaterialTheme.typography.labelLarge)
            when {
                loading ->
                    Row(
                        Modifier.padding(8.dp).semantics {
                            liveRegion = LiveRegionMode.Polite
                        },
                    ) {
                        CircularProgressIndicator(
                            Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text("Загрузка участников…")
                    }
                error != null -> {
                    Text(
                        error,
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                    TextButton(onRetry, Modifier.testTag("chat-mentions-retry089")) {
                        Text("Повторить")
                    }
                }
                candidates.isEmpty() ->
                    Text(
                        "Участники не найдены",
                        Modifier.padding(vertical = 8.dp),
                    )
                else ->
                    LazyColumn(Modifier.heightIn(max = 224.dp)) {
                        // Rows are keyed by member id and are at least 48 dp tall; the list
                        // scrolls beyond 224 dp.
                        items(candidates, key = { it.id }) { candidate ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .testTag("chat-mention089-${candidate.id}")
                                    .clickable(
                                        onClickLabel = "Упомянуть ${candidate.displayName}",
                                    ) { onSelect(candidate) }
                                    .padding(vertical = 8.dp),
                            ) {
                                Text(
                                    candidate.displayName,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                Text(
                                    "@${candidate.login}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
            }
        }
    }
}
