/*
 * Drives the share sheet. start copies the payload's streams into temp files through ShareMedia
 * and publishes them in preview. The user's picks, search query and caption each live in their own
 * state flow, and send passes a snapshot of preview, selection and caption to sendShare in a
 * coroutine. The derived flows (chats, contacts, sections) start eagerly in viewModelScope, so
 * chats.value is already filled when send reads it. Send activity is refreshed whenever the
 * signed-in user id changes, and files still listed in preview are deleted when the model is
 * cleared.
 */
package ru.garsario.garsario.feature.share

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.push.PushTaps
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.data.db.MessagesDao
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenGateway
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.contacts.data.ContactNames
import ru.garsario.garsario.feature.contacts.data.ContactsRepository
import ru.garsario.garsario.feature.contacts.data.MatchedContact
import ru.garsario.garsario.feature.contacts.data.PhoneBook

/**
 * Share sheet: the shared payload is copied in, the user picks chats or phone contacts, and
 * [send] prepares the media and enqueues it into every picked chat ([sendShare]).
 * Selection ids are chat ids, or "contact:" plus a contact id.
 */
@HiltViewModel
class ShareViewModel @Inject constructor(
    @ApplicationContext context: Context,
    internal val gateway: ChatScreenGateway,
    internal val chatList: ChatListRepository,
    internal val dao: MessagesDao,
    internal val pushTaps: PushTaps,
    internal val auth: AuthRepository,
    contactNames: ContactNames,
    internal val phoneBook: PhoneBook,
    private val contactsRepository: ContactsRepository,
) : ViewModel() {
    /**
     * ShareMedia is built here from the application context rather than injected, so each model
     * has its own instance.
     */
    internal val media = ShareMedia(context)

    val authStatus: StateFlow<AuthStatus> =
        AuthStatusFlow(auth.state).stateIn(viewModelScope, SharingStarted.Eagerly, auth.state.value.status)

    val chats: StateFlow<List<ChatSummary>> = combine(chatList.chats, contactNames.names, ::chatsWithLocalNames)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    internal val matchedContacts = MutableStateFlow<List<MatchedContact>>(emptyList())
    val contacts: StateFlow<List<MatchedContact>> = combine(matchedContacts, contactNames.names, ::contactsWithLocalNames)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _contactAccess = MutableStateFlow(phoneBook.hasPermission())
    val contactAccess: StateFlow<Boolean> = _contactAccess.asStateFlow()
    internal var contactsJob: Job? = null

    internal val activity = MutableStateFlow<Map<String, MyChatActivity>>(emptyMap())
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    /**
     * Sections are recomputed whenever chats, activity or the query change. Two empty lists stand
     * in until the first combination arrives.
     */
    val sections: StateFlow<ShareSections> = combine(chats, activity, _query) { c, a, q -> ShareRanking.sections(c, a, q) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ShareSections(emptyList(), emptyList()))

    /**
     * The selection is a list, so the order in which chats were picked is kept.
     */
    private val _selected = MutableStateFlow<List<String>>(emptyList())
    val selected: StateFlow<List<String>> = _selected.asStateFlow()
    private val _caption = MutableStateFlow("")
    val caption: StateFlow<String> = _caption.asStateFlow()
    private val _preview = MutableStateFlow(SharePreview(emptyList(), null, copying = false, problems = emptyList()))
    val preview: StateFlow<SharePreview> = _preview.asStateFlow()

    internal val _progress = MutableStateFlow<ShareProgress?>(null)
    val progress: StateFlow<ShareProgress?> = _progress.asStateFlow()
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    /**
     * The channel is buffered, so an outcome sent while nothing collects waits in it.
     * receiveAsFlow hands each outcome to a single collector.
     */
    internal val _outcome = Channel<ShareOutcome>(Channel.BUFFERED)
    val outcome: Flow<ShareOutcome> = _outcome.receiveAsFlow()

    /**
     * The flag lives as long as the model, so an activity recreated around the same model does not
     * copy the payload a second time.
     */
    private var started = false
    private var sendJob: Job? = null

    init {
        // Contacts and send activity follow the signed-in user.
        viewModelScope.launch {
            // Because of distinctUntilChanged, refreshActivity runs once per distinct user id,
            // including null after sign-out, rather than on every auth emission.
            auth.state.map { it.user?.id }.distinctUntilChanged().collect { refreshActivity(it) }
        }
    }

    /** Takes the shared payload once; a recreated activity hands the same payload again. */
    fun start(payload: SharePayload) {
        if (started) return
        started = true
        // copying stays true until copyAll returns, and canSend stays false for that time.
        _preview.value = SharePreview(emptyList(), payload.text, copying = payload.streams.isNotEmpty(), problems = emptyList())
        if (payload.streams.isEmpty()) return
        viewModelScope.launch {
            val copy = media.copyAll(payload.streams)
            // Example: an excluded pair ("clip.mp4", size) becomes one line naming the file, its
            // size in MB and the 23 MB limit. failed = 2 adds one line with the count, and failed
            // = 0 adds nothing.
            val problems = copy.excluded.map { (name, bytes) -> "«$name» — ${ShareMedia.mb(bytes)} МБ, можно до 23 МБ." } +
                listOfNotNull(copy.failed.takeIf { it > 0 }?.let { "Не удалось прочитать файлов: $it" })
            _preview.value = SharePreview(copy.items, payload.text, copying = false, problems = problems)
        }
    }

    fun toggle(id: String) {
        // An id already present is removed and any other id is appended: [a] toggle b gives [a,
        // b], then toggle a gives [b].
        _selected.value = _selected.value.let { if (id in it) it - id else it + id }
    }

    /**
     * Contact picks share the selection list with chat ids and are told apart by the "contact:"
     * prefix.
     */
    fun toggleContact(id: String) = toggle("contact:$id")

    fun setQuery(value: String) { _query.value = value }

    fun setCaption(value: String) { _caption.value = value }

    /**
     * Example: one chat picked, copying finished, no send running, no items and blank text, but
     * caption "hi" gives true. The same case with a blank caption gives false.
     */
    fun canSend(preview: SharePreview, selected: List<String>): Boolean =
        selected.isNotEmpty() && !preview.copying && _progress.value == null &&
            (preview.items.isNotEmpty() || !preview.text.isNullOrBlank() || _caption.value.isNotBlank())

    fun send() {
        // Without a signed-in user there is no owner id, so nothing is sent.
        val owner = auth.state.value.user?.id ?: return
        if (!canSend(_preview.value, _selected.value)) return
        // The eligible chat ids are taken from chats.value at the moment of the tap and passed
        // along with the snapshot.
        val eligible = ShareRanking.targets(chats.value).mapTo(HashSet()) { it.id }
        sendJob = viewModelScope.launch {
            sendShare(_preview.value, _selected.value, _caption.value, eligible, owner)
        }
    }

    fun cancelSend() {
        // Cancels the running send job, if any, and forgets it. A later send starts a new job.
        sendJob?.cancel()
        sendJob = null
    }

    fun dismissError() { _error.value = null }

    /** Re-reads contact access; with access, the phone book is matched against the server again. */
    fun refreshContacts() {
        val access = phoneBook.hasPermission()
        _contactAccess.value = access
        // Any earlier matching run is cancelled first, so an older result cannot overwrite a newer
        // one.
        contactsJob?.cancel()
        if (!access) {
            matchedContacts.value = emptyList()
            return
        }
        contactsJob = viewModelScope.launch {
            // A failed lookup is swallowed and the last matched list stays.
            runCatching { contactsRepository.findInPhoneBook() }.onSuccess { matchedContacts.value = it }
        }
    }

    internal suspend fun deliver(recipients: List<String>, plan: List<OutgoingMedia>, owner: String) =
        sendMessages(recipients, plan, owner)

    /** Temp files made while preparing are dropped; sent attachments were copied by the outbox. */
    internal fun cleanup(prepared: List<PreparedItem>) {
        // Attachments without a localPath are skipped.
        media.drop(prepared.mapNotNull { it.localPath })
    }

    override fun onCleared() {
        // Only the files still listed in preview at this point are deleted.
        media.drop(_preview.value.items.map { it.file.path })
    }
}
