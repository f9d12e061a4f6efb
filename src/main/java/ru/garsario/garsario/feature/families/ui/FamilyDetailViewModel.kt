/*
 * Drives one family's detail screen by merging private screen state, the matching family chat and
 * the user's admin flag into a single UiState flow. load shows a saved local snapshot first, then
 * fetches fresh detail, and repository change events trigger quiet reloads. uploadCrest and join
 * each use a busy flag to ignore repeat calls, send a one-off text through the messages channel,
 * and on success reload the details and the user's own families.
 */
package ru.garsario.garsario.feature.families.ui

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.families.data.FamiliesRepository
import ru.garsario.garsario.feature.families.data.FamilyDetail

/** Экран семьи: карточка, смена герба и заявка на вступление. */
@HiltViewModel
class FamilyDetailViewModel @Inject constructor(
    savedState: SavedStateHandle,
    private val repo: FamiliesRepository,
    private val chats: ChatListRepository,
    auth: AuthRepository,
    private val crest: CrestImagePreparer,
) : ViewModel() {

    /**
     * Read from the navigation arguments, falling back to an empty string when the key is absent.
     */
    val familyId: String = savedState["familyId"] ?: ""

    /**
     * Holds only what this ViewModel writes itself; isAdmin and familyChat are merged in from
     * other flows inside state.
     */
    private data class Local(
        val detail: LoadState<FamilyDetail> = LoadState.Loading,
        val uploadingCrest: Boolean = false,
        val joinSending: Boolean = false,
    )

    private val local = MutableStateFlow(Local())
    /**
     * Messages are buffered until the screen collects them, and receiveAsFlow hands each one to a
     * single collector.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    data class UiState(
        val detail: LoadState<FamilyDetail> = LoadState.Loading,
        val isAdmin: Boolean = false,
        /** Чат семьи из списка чатов (null, если его там нет). */
        val familyChat: ChatSummary? = null,
        val uploadingCrest: Boolean = false,
        val joinSending: Boolean = false,
    )

    /**
     * Emits null until the refreshed chat list contains a chat of type "family" with this
     * familyId.
     */
    private val familyChat: Flow<ChatSummary?> =
        chats.chats.map { i -> i.firstOrNull { it.familyId == familyId && it.type == "family" } }

    /**
     * Eager sharing starts combining at construction, so the screen reads a live value at once,
     * beginning with a Loading UiState().
     */
    val state: StateFlow<UiState> =
        combine(local, familyChat, auth.state) { l, fc, ui ->
            UiState(
                detail = l.detail,
                isAdmin = ui.user?.isAdmin == true,
                familyChat = fc,
                uploadingCrest = l.uploadingCrest,
                joinSending = l.joinSending,
            )
        }.stateIn(viewModelScope, SharingStarted.Eagerly, UiState())

    /**
     * Only the latest load runs; each new call cancels the previous one.
     */
    private var loadJob: Job? = null

    init {
        load()
        // обновить список чатов, чтобы найти в нём чат семьи
        chats.requestRefresh()
        // события семей: перезагрузить, если событие без familyId или про эту семью
        viewModelScope.launch {
            // Events whose data is not an object or has no familyId string give a null fid and
            // also cause a reload.
            repo.changes.collect { event ->
                val fid = (event.data as? JsonObject)?.get("familyId")
                    ?.let { (it as? JsonPrimitive)?.content }
                if (fid == null || fid == familyId) load(quiet = true)
            }
        }
    }

    /** quiet: не показывать лоадер. */
    fun load(quiet: Boolean = false) {
        // Cancelling first keeps an older, slower fetch from overwriting a newer result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // offline-first: сначала показываем сохранённый локальный снимок…
            if (local.value.detail !is LoadState.Ready)
                // The saved snapshot is read only while nothing is shown yet, and any error from
                // it is ignored.
                runCatching { repo.savedDetail(familyId) }.getOrNull()
                    ?.let { d -> local.update { it.copy(detail = LoadState.Ready(d)) } }
            val hasContent = local.value.detail is LoadState.Ready
            // A quiet reload never switches back to the loader, and neither does any reload once
            // content is on screen.
            if (!quiet && !hasContent) local.update { it.copy(detail = LoadState.Loading) }
            val result = try {
                Result.success(repo.getDetail(familyId))
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load records no failure.
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result.onSuccess { d ->
                local.update { it.copy(detail = LoadState.Ready(d)) }
            }.onFailure { e ->
                if (local.value.detail !is LoadState.Ready)
                    // A failed refresh replaces the screen with an error only when no detail is
                    // shown; otherwise the older data stays.
                    local.update { it.copy(detail = LoadState.Failed(humanError(e))) }
            }
        }
    }

    /** Заменить герб (аватар) семьи изображением из `uri`. */
    fun uploadCrest(uri: Uri) {
        if (local.value.uploadingCrest) return
        viewModelScope.launch {
            local.update { it.copy(uploadingCrest = true) }
            // Declared outside try so both the cancel path and the normal path can delete the
            // prepared file.
            var file: File? = null
            val result = try {
                val prepared = crest.prepare(uri)
                file = prepared
                repo.uploadAvatar(familyId, prepared)
                Result.success(Unit)
            } catch (e: CancellationException) {
                // Deleted here because a cancelled coroutine never reaches the cleanup below.
                file?.delete()
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result.onSuccess {
                _messages.trySend("Герб семьи обновлён")
                // перечитать детали с новым гербом и список моих семей
                load(quiet = true)
                repo.refreshMine()
            }.onFailure { _messages.trySend(humanError(it)) }
            // подготовленный временный файл больше не нужен
            file?.delete()
            local.update { it.copy(uploadingCrest = false) }
        }
    }

    /** Отправить заявку на вступление с сообщением-приветствием. */
    fun join(message: String?, onDone: () -> Unit) {
        // Repeat calls are ignored while a request is still being sent.
        if (local.value.joinSending) return
        viewModelScope.launch {
            local.update { it.copy(joinSending = true) }
            val result = try {
                repo.join(familyId, message)
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result.onSuccess {
                _messages.trySend("Заявка отправлена, ожидайте подтверждения модератора")
                load(quiet = true)
                repo.refreshMine()
            }.onFailure { _messages.trySend(humanError(it)) }
            local.update { it.copy(joinSending = false) }
            // Called after both success and failure, once the sending flag is cleared.
            onDone()
        }
    }
}
