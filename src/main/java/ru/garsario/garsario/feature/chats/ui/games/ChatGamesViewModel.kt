/*
 * Keeps one chat's mini-game state in step with the server: observe polls either the game list or
 * the open game and also refreshes on matching socket events, while open, back, create and action
 * change the selection or send requests. Each request carries the chat id and session epoch it
 * started with, and its result is applied only if that pair is still current, so switching chat or
 * session drops late replies. Reads are serialized by a mutex and skipped while a post is running,
 * and a reply for the open game never replaces a known higher revision. The JSON helpers at the
 * end return null or empty when a key is missing or has the wrong type.
 */
package ru.garsario.garsario.feature.chats.ui.games

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.HttpException
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.calls.engine.CallEngine
import ru.garsario.garsario.core.realtime.SocketService
import kotlinx.serialization.json.intOrNull

@HiltViewModel
class ChatGamesViewModel @Inject constructor(
    private val repository: ChatGamesRepository,
    private val tokens: TokenStorage,
    private val socket: SocketService,
    internal val calls: CallEngine
) : ViewModel() {
    /**
     * The single mutable state; the UI reads it through state, and every change goes through value
     * or update.
     */
    private val mutableState = MutableStateFlow(ChatGamesState())
    /**
     * Serializes refresh calls from the poll loop, socket events and reload. A refresh that has to
     * wait checks again whether it is still current once it gets the lock.
     */
    private val readLock = Mutex()

    val state: StateFlow<ChatGamesState> = mutableState.asStateFlow()
    /**
     * room and owner name the chat and epoch now being observed, and selected is the open game id,
     * where null means the list view.
     */
    private var room: String? = null
    private var owner: RequestSessionEpoch? = null
    private var selected: String? = null

    /**
     * Suspends until this chat or epoch stops being current or the caller cancels it. State is
     * reset only when the chat or epoch differs, so observing the same chat again keeps what is
     * already loaded.
     */
    suspend fun observe(chatId: String) = coroutineScope {
        val epoch = RequestSessionEpoch(tokens.sessionEpoch)
        if (room != chatId || owner != epoch) {
            room = chatId
            owner = epoch
            selected = null
            mutableState.value = ChatGamesState()
        }
        // The socket collector runs as a child of coroutineScope next to the poll loop.
        val streamJob = launch {
            socket.events.collect { envelope ->
                val data = envelope.data as? JsonObject ?: return@collect
                // Only changes from this session epoch and chat, limited to the open game if there is one.
                if (envelope.name == "chat:gameChanged" && envelope.originEpoch084 == epoch.value &&
                    data.text("chatId") == chatId &&
                    (selected == null || data.text("gameId") == selected)
                ) refresh(chatId, epoch)
            }
        }
        try {
            while (current(chatId, epoch)) {
                refresh(chatId, epoch)
                // Polls every 10 s once data has loaded, and every 25 s while the chat is still
                // unavailable.
                delay(if (mutableState.value.available) RefreshMs else BackoffMs)
            }
            // The loop ends only when this chat or epoch is no longer current, and the old chat's
            // data is cleared unless another observe call has already taken over.
            if (room == chatId && owner == epoch) mutableState.value = ChatGamesState()
        } finally {
            // Without this cancel, coroutineScope would wait forever for the collector and observe
            // would never return.
            streamJob.cancel()
        }
    }

    /**
     * Shows the list entry for this id at once, then reload fetches its full state; party stays
     * null if the list has no such entry.
     */
    fun open(id: String) {
        selected = id
        mutableState.update { current ->
            current.copy(party = current.games.firstOrNull { it.text("id") == id }, error = null)
        }
        reload()
    }

    fun back() {
        selected = null
        mutableState.update { it.copy(party = null, error = null) }
        reload()
    }

    fun create(kind: ChatGameKind) {
        // Ignores kinds that the last list reply did not offer.
        if (kind !in mutableState.value.kinds) return
        post { chatId, epoch -> repository.api.create(chatId, buildJsonObject { put("kind", kind.wire) }, epoch) }
    }

    fun action(name: String, move: JsonObject? = null) {
        // Does nothing unless the open party has a string id and an int revision. The revision
        // sent is the one the party had when the move was made.
        val party = mutableState.value.party ?: return
        val id = party.text("id") ?: return
        val revision = party.number("revision") ?: return
        post { chatId, epoch ->
            repository.api.action(
                chatId,
                id,
                name,
                buildJsonObject {
                    put("revision", revision)
                    move?.let { put("move", it) }
                },
                epoch
            )
        }
    }

    /** Hides the error line. */
    fun clearError() = mutableState.update { it.copy(error = null) }

    /**
     * Does nothing until observe has set a chat and an epoch.
     */
    fun reload() {
        val chatId = room ?: return
        val epoch = owner ?: return
        viewModelScope.launch { refresh(chatId, epoch) }
    }

    private suspend fun refresh(chatId: String, epoch: RequestSessionEpoch) {
        readLock.withLock {
            // Skipping while posting keeps a read from overwriting the result of a post in flight.
            if (!current(chatId, epoch) || mutableState.value.posting) return
            // Captured so that a reply for a game the user has left is dropped by the check below.
            val requested = selected
            try {
                val response =
                    if (requested == null) repository.api.list(chatId, epoch)
                    else repository.api.get(chatId, requested, epoch)
                if (current(chatId, epoch) && requested == selected && !mutableState.value.posting) {
                    mutableState.update {
                        // The first successful read clears an old error, while once data is loaded
                        // an error from a failed post stays.
                        val base = if (it.available) it else it.copy(error = null)
                        if (requested == null) {
                            // Keeps only string entries, and the filter below drops names that
                            // match no ChatGameKind.
                            val kinds = (response["kinds"] as? JsonArray ?: emptyList()).mapNotNull { value ->
                                (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                            }.toSet()
                            base.copy(
                                games = response.objects("games").filter { game ->
                                    ChatGameKind.entries.any { it.wire == game.text("kind") }
                                },
                                kinds = ChatGameKind.entries.filter { it.wire in kinds }.toSet(),
                                available = true,
                                loading = false
                            )
                        } else {
                            // A detail reply passes through newest, so with party revision 7 and a
                            // reply at revision 6 the party stays at 7.
                            base.copy(party = newest(it.party, response), available = true, loading = false)
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (current(chatId, epoch) && requested == selected) {
                    mutableState.update {
                        // Losing access drops everything loaded for this chat.
                        if (status(error) == 403) ChatGamesState(loading = false, error = errorText(error))
                        else it.copy(loading = false, error = if (it.available) it.error else errorText(error))
                    }
                }
            }
        }
    }

    /**
     * Only one post runs at a time, and only after data has loaded. The posting flag also stops
     * refreshes until the reply is handled.
     */
    private fun post(request: suspend (String, RequestSessionEpoch) -> JsonObject) {
        val chatId = room ?: return
        val epoch = owner ?: return
        if (!current(chatId, epoch) || mutableState.value.posting || !mutableState.value.available) return
        mutableState.update { it.copy(posting = true, error = null) }
        viewModelScope.launch {
            try {
                val response = request(chatId, epoch)
                if (!current(chatId, epoch)) return@launch
                // The reply becomes the open game, so create switches straight to the new game's
                // detail view.
                selected = response.text("id")
                mutableState.update { it.copy(party = newest(it.party, response), posting = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!current(chatId, epoch)) return@launch
                mutableState.update { it.copy(posting = false, error = errorText(error)) }
                // posting is already false here, so this refresh runs and loads the game's current
                // revision.
                if (status(error) == 409) refresh(chatId, epoch)
            }
        }
    }

    /**
     * Also compares against the token storage epoch, so a new session stops work even when room
     * and owner are unchanged.
     */
    private fun current(chatId: String, epoch: RequestSessionEpoch): Boolean =
        room == chatId && owner == epoch && tokens.sessionEpoch == epoch.value

    /**
     * Errors that are not HTTP errors give null, which maps to the generic connection message.
     */
    private fun status(error: Exception): Int? = (error as? HttpException)?.code()
    private fun errorText(error: Exception): String = when (status(error)) {
        400 -> "Этот ход недоступен"
        403 -> "Доступ к партии недоступен"
        404 -> "Мини-игры пока недоступны в этом чате"
        409 -> "Партия обновилась. Проверьте текущий ход"
        429 -> "Слишком много запросов. Попробуйте чуть позже"
        else -> "Не удалось связаться с сервером"
    }

    // Keeps the known party when it is the same game at a higher revision than the response.
    private fun newest(previous: JsonObject?, result: JsonObject): JsonObject =
        if (previous == null || previous.text("id") != result.text("id")) result
        else if ((previous.number("revision") ?: 0) > (result.number("revision") ?: 0)) previous
        else result
}

/**
 * Poll intervals in milliseconds, chosen in observe by whether data has loaded.
 */
private const val RefreshMs = 10_000L
private const val BackoffMs = 25_000L

/**
 * Only string primitives count, so a numeric value under the key gives null.
 */
fun JsonObject.text(key: String): String? {
    val value = this[key] as? JsonPrimitive ?: return null
    return value.takeIf(JsonPrimitive::isString)?.content
}

/**
 * Gives null for a missing key, a non-primitive, or content that does not parse as an Int.
 */
fun JsonObject.number(key: String): Int? {
    return (this[key] as? JsonPrimitive)?.intOrNull
}

/**
 * A missing key or a non-array gives an empty list, and array items that are not objects are
 * skipped.
 */
fun JsonObject.objects(key: String): List<JsonObject> {
    return (this[key] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
}

/**
 * Gives an empty object instead of null when the key is missing or not an object.
 */
fun JsonObject.objectAt(key: String): JsonObject {
    return this[key] as? JsonObject ?: JsonObject(emptyMap())
}
