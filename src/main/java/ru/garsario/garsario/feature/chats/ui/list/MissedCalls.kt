package ru.garsario.garsario.feature.chats.ui.list

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import ru.garsario.garsario.core.api.RequestSessionEpoch

/**
 * Source of the missed-call count.
 *
 * The count is fetched from `GET calls/missed`. It is refreshed on call-record socket events
 * (`message:new` carrying a call record, see [isCallRecord]) from the current session, debounced so
 * a burst of such events collapses into one request, and reset to zero once the user is signed out.
 */
@Singleton
class MissedCalls @Inject constructor(
    private val api: MissedCallsApi,
    socket: SocketService,
    auth: AuthRepository,
    private val scope: CoroutineScope,
    private val tokens: TokenStorage,
) {
    /**
     * Only refresh and the sign-out reset write this value. It starts at zero.
     */
    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    // Session epochs of accepted call-record events; the one-slot buffer lets tryEmit drop
    // instead of suspending, and debounce coalesces bursts.
    private val callRecords = MutableSharedFlow<Long>(extraBufferCapacity = 1)

    init {
        scope.launch {
            // Only call-record messages from the current session, while an access token is held,
            // trigger a refresh; the session epoch travels with the trigger.
            socket.events.collect { event ->
                synchronized(tokens) {
                    // The token and both epochs are read under the same lock on tokens that the
                    // sign-out reset takes, so this check and that reset see one consistent state.
                    val originEpoch = event.originEpoch084
                    val sessionEpoch = tokens.sessionEpoch
                    if (originEpoch != null &&
                        originEpoch == sessionEpoch &&
                        tokens.accessToken() != null &&
                        event.name == "message:new" &&
                        isCallRecord(event.data)
                    ) {
                        // Inside the lock this equals originEpoch. If the one-slot buffer is full,
                        // tryEmit drops the event, while an earlier trigger is still waiting for
                        // debounce.
                        callRecords.tryEmit(tokens.sessionEpoch)
                    }
                }
            }
        }
        // The debounced refresh is bound to the session epoch captured with its trigger.
        scope.launch { callRecords.debounce(RECORD_DEBOUNCE_MS).collect { refresh(it) } }
        scope.launch {
            // Reset only after the logout committed: the status is Unauthenticated, the repository
            // still reports it, and the token store holds no access token.
            auth.state
                .map { it.status }
                .distinctUntilChanged()
                .collect { status ->
                    synchronized(tokens) {
                        // The collected status may already be stale, so auth.state.value is read
                        // again. A reset is skipped if the user signed back in meanwhile.
                        if (status == AuthStatus.Unauthenticated &&
                            auth.state.value.status == status &&
                            tokens.accessToken() == null
                        ) {
                            _count.value = 0
                        }
                    }
                }
        }
    }

    suspend fun refresh() {
        // The epoch is captured before the request starts, as on the socket path, so the fetch is
        // bound to the session current at call time.
        val epoch = synchronized(tokens) { tokens.sessionEpoch }
        refresh(epoch)
    }

    private suspend fun refresh(epoch: Long) {
        fetchMissed084(api, tokens, epoch) { _count.value = it }
    }

    private companion object {
        // Coalesces bursts of call-record events into one request.
        const val RECORD_DEBOUNCE_MS = 1_000L
    }
}

/**
 * Счётчик пропущенных звонков списка чатов: запрос идёт только для актуальной сессии [epoch],
 * а результат публикуется, лишь если за время запроса сессия не сменилась и токен ещё есть.
 * Ошибки запроса и разбора молча игнорируются.
 */
internal suspend fun fetchMissed084(
    api: MissedCallsApi,
    tokens: TokenStorage,
    epoch: Long,
    publish: (Int) -> Unit,
) {
    fun current(): Boolean = tokens.sessionEpoch == epoch && tokens.accessToken() != null

    if (!synchronized(tokens) { current() }) return
    try {
        val response = api.missed(RequestSessionEpoch(epoch))
        val unseen = parseMissedUnseen(response)
        // Recheck after the suspending call. If the session changed during the request, the stale
        // count is dropped.
        synchronized(tokens) {
            if (current()) publish(unseen)
        }
    } catch (cancel: CancellationException) {
        // Rethrow cancellation so the coroutine stops; the generic catch below would otherwise
        // swallow it.
        throw cancel
    } catch (e: Exception) {
    }
}

internal fun parseMissedUnseen(j: JsonObject): Int {
    val primitive = j["missedUnseen"] as? JsonPrimitive ?: return 0
    // Fractions truncate and negatives clamp: 2.7 gives 2 and -1 gives 0. An absent, null or
    // non-numeric value gives 0.
    return (primitive.intOrNull ?: primitive.doubleOrNull?.toInt() ?: 0).coerceAtLeast(0)
}

internal fun isCallRecord(data: JsonElement?): Boolean =
    ((data as? JsonObject)?.get("type") as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content == "call"
