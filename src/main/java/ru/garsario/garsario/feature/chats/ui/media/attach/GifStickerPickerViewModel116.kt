/*
 * Lets the user pick a GIF from a content URI or a built-in sticker and turns the choice into a
 * chat attachment. selectGif copies the GIF into a draft file in the background. sendSelection
 * copies that draft, or renders the sticker as a PNG, into a fresh file and stashes it under a
 * lease. It then posts a PickerReady116 on a channel, and the UI claims it through deliver. A
 * generation counter and the owner fence make work that was superseded, or that belongs to a stale
 * session, end without touching state.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.OutboxFiles
import ru.garsario.garsario.feature.chats.ui.media.prep.MediaPrepFiles

/**
 * The internal constructor takes the owner fence and stash function directly, and the injected
 * constructor builds them from the app's services.
 */
@HiltViewModel
class GifStickerPickerViewModel116 internal constructor(
    private val context: Context,
    private val owner: PickerOwnerFence116,
    private val stash: (File, String) -> String,
) : ViewModel() {
    @Inject
    constructor(
        @ApplicationContext context: Context,
        outbox: OutboxFiles,
        tokens: TokenStorage,
        auth: AuthRepository,
    ) : this(
        context = context,
        owner = PickerOwnerFence116(tokens) {
            // An owner exists only when the status is Authenticated, the user id is non-blank and
            // an access token is present; otherwise the lambda yields null.
            val state = auth.state.value
            val identity = state.user?.id?.takeIf { it.isNotBlank() }
            if (state.status == AuthStatus.Authenticated && identity != null && tokens.accessToken() != null) {
                // The identity is paired with the current session epoch.
                PickerOwner116(identity, tokens.sessionEpoch)
            } else null
        },
        stash = { file, name -> outbox.stash(file.path, name) },
    )

    private val files = MediaPrepFiles(context)
    var gif: GifDraft116? by mutableStateOf(null)
        private set
    var sticker: BuiltinSticker116? by mutableStateOf(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /**
     * With unlimited capacity, trySend does not fail for lack of room.
     */
    private val ready = Channel<PickerReady116>(Channel.UNLIMITED)
    /**
     * receiveAsFlow hands each event to a single collector, so every lease is claimed at most once
     * through deliver.
     */
    val events = ready.receiveAsFlow()
    // Leases handed out as events but not yet delivered; discarded when the model is cleared.
    private val awaitingDelivery = ConcurrentHashMap.newKeySet<PickerFileLease116>()
    @Volatile
    private var closed = false
    // Bumped on every start and discard so results of superseded operations are rejected.
    private var generation = 0L
    private var work: Job? = null

    /**
     * It throws a CancellationException rather than an ordinary exception, so start rethrows it
     * and shows no error text.
     */
    private fun requireOwner() {
        if (closed || !owner.current()) throw CancellationException(STALE)
    }

    fun selectSticker(value: BuiltinSticker116) {
        // Discarding first cancels running work and deletes any GIF draft, so at most one
        // selection exists.
        discard()
        if (owner.current() && !closed) sticker = value
    }

    fun selectGif(uri: Uri?) {
        // Taps are ignored while an operation is in flight.
        if (uri == null || busy || closed || !owner.current()) return
        start { operation ->
            var target: File? = null
            try {
                val prepared = withContext(Dispatchers.IO) {
                    requireOwner()
                    require(uri.scheme == ContentResolver.SCHEME_CONTENT)
                    val file = File.createTempFile("gif116_", ".gif", files.prepDir)
                    // The file is recorded right after creation, so the finally block deletes a
                    // partial copy on failure or cancellation.
                    target = file
                    val token = currentCoroutineContext()
                    val info = requireNotNull(context.contentResolver.openInputStream(uri)).copyGif116(file) {
                        token.ensureActive()
                        requireOwner()
                    }
                    requireOwner()
                    GifDraft116(file, info)
                }
                requireOwner()
                // If discard or a newer start ran during the copy, generation has moved on. The
                // resulting IllegalStateException is then swallowed silently by start, because
                // operation no longer equals generation.
                check(operation == generation)
                // The previous draft file is deleted before the new one replaces it.
                clearDraft()
                gif = prepared
                // Clearing target keeps the finally block from deleting the file that is now the
                // draft.
                target = null
            } finally {
                target?.delete()
            }
        }
    }

    fun discard() {
        // Raising generation makes the checks in any in-flight block fail.
        generation += 1
        work?.cancel()
        work = null
        busy = false
        clearDraft()
    }

    private fun clearDraft() {
        gif?.file?.delete()
        gif = null
        sticker = null
        error = null
    }

    fun sendSelection() {
        // When the owner is stale or the model is closed and nothing is running, the draft is
        // dropped. A busy operation is left alone.
        if (busy || closed || !owner.current()) {
            if (!busy) discard()
            return
        }
        val selectedGif = gif
        val selectedSticker = sticker
        if (selectedGif == null && selectedSticker == null) return
        start { operation ->
            var temporary: File? = null
            var ticket: PickerFileLease116? = null
            try {
                val attachment = withContext(Dispatchers.IO) {
                    requireOwner()
                    // A separate copy is made so the draft stays intact if sending fails.
                    val file = File.createTempFile(
                        "send116_",
                        if (selectedGif != null) ".gif" else ".png",
                        files.prepDir,
                    )
                    temporary = file
                    val token = currentCoroutineContext()
                    if (selectedGif != null) {
                        selectedGif.file.inputStream().copyGif116(file) {
                            token.ensureActive()
                            requireOwner()
                        }
                    } else {
                        writeStickerPng116(context, requireNotNull(selectedSticker), file)
                    }
                    token.ensureActive()
                    requireOwner()
                    // A sticker keeps its own file name, while every GIF is sent under one fixed
                    // name.
                    val fileName = selectedSticker?.fileName ?: "heon_animation.gif"
                    val target = File(stash(file, fileName))
                    ticket = PickerFileLease116(file, target)
                    token.ensureActive()
                    requireOwner()
                    Attachment(
                        kind = "image",
                        url = "file://${target.path}",
                        name = fileName,
                        size = target.length(),
                        mime = if (selectedGif != null) "image/gif" else "image/png",
                        width = selectedGif?.info?.width ?: 512,
                        height = selectedGif?.info?.height ?: 512,
                    )
                }
                requireOwner()
                check(operation == generation)
                val token = requireNotNull(ticket)
                // The lease is tracked before posting, so onCleared can discard it if it is never
                // delivered.
                awaitingDelivery += token
                // The event is treated as stale when owner.run reports false.
                if (!owner.run { check(ready.trySend(PickerReady116(attachment, token)).isSuccess) }) {
                    throw CancellationException(STALE)
                }
            } catch (throwable: Throwable) {
                // On any failure or cancellation, the lease and the temporary copy are released
                // before rethrowing.
                ticket?.let {
                    awaitingDelivery -= it
                    it.discard()
                }
                temporary?.delete()
                throw throwable
            }
            // The draft is cleared only after the event has been posted.
            clearDraft()
        }
    }

    /**
     * Returns true only when the lease is claimed under the owner fence and send has been called.
     * Either way, the lease stops being tracked.
     */
    fun deliver(event: PickerReady116, send: (Attachment) -> Unit): Boolean {
        var delivered = false
        try {
            if (!closed) {
                owner.run {
                    if (event.lease.claim()) {
                        delivered = true
                        send(event.attachment)
                    }
                }
            }
            return delivered
        } finally {
            awaitingDelivery -= event.lease
            // An unclaimed lease, or one whose model is closed, is discarded so its files do not
            // linger.
            if (!delivered) event.lease.discard()
        }
    }

    private fun start(block: suspend (Long) -> Unit) {
        // Example: operation 3 is running and discard moves generation to 4. Operation 3's failure
        // then shows no error and leaves busy alone.
        generation += 1
        val operation = generation
        busy = true
        error = null
        work = viewModelScope.launch {
            try {
                block(operation)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                if (operation == generation) {
                    error = "Не удалось подготовить вложение. GIF: до 8 МБ, 1 Мп и 240 кадров; длинную анимацию выберите меньшего размера."
                }
            } finally {
                if (operation == generation) busy = false
            }
        }
    }

    override fun onCleared() {
        // Setting closed first makes requireOwner fail in any work that is still running.
        closed = true
        discard()
        awaitingDelivery.forEach(PickerFileLease116::discard)
        awaitingDelivery.clear()
    }
}

/**
 * The message carried by every cancellation raised for a stale owner or a closed model.
 */
private const val STALE = "stale_picker_owner116"
