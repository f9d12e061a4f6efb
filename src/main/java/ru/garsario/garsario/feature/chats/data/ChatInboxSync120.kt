package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.launch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.push.AppVisibility
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.db.AppDatabase

/**
 * Up to 12 chats with a last message newer than their clear time, unread first, then newest first,
 * one entry per chat id.
 */
internal fun inboxCandidates120(chats: List<ChatSummary>): List<InboxChat120> = chats
    .mapNotNull { chat ->
        val time = chat.lastAt?.toEpochMilli() ?: return@mapNotNull null
        if (chat.id.isBlank()) return@mapNotNull null
        // A last message at or before the clear time was cleared, so the chat is skipped.
        if (chat.clearedAt != null && time <= chat.clearedAt.toEpochMilli()) return@mapNotNull null
        // Sorting runs before distinctBy, so for a repeated id the unread or newest entry is kept.
        InboxChat120(chat.id, time, chat.unread > 0 || chat.markedUnread)
    }
    .sortedWith(compareByDescending<InboxChat120> { it.unread }.thenByDescending { it.at })
    .distinctBy { it.id }
    .take(12)

/**
 * Warms the inbox in the background: for each inbox candidate it prefetches
 * cached voice messages and syncs the latest history.
 *
 * One job collects the inbox and restarts the warm-up whenever the inbox,
 * the foreground state, the session epoch, or a socket reconnect changes.
 */
@Singleton
class ChatInboxSync120 @Inject constructor(
    private val messages: MessagesRepository,
    private val chats: ChatListRepository,
    private val db: AppDatabase,
    private val boundary: HistorySyncBoundary,
    private val tokens: TokenStorage,
    private val socket: SocketService,
    private val visibility: AppVisibility,
    private val scope: CoroutineScope,
) {
    private val started = AtomicBoolean()

    /** Session epoch, or null while no access token is held. */
    private fun epoch(): Long? = synchronized(tokens) {
        // Reading the epoch and the token under one lock keeps them consistent with each other.
        tokens.sessionEpoch.takeIf { tokens.accessToken() != null }
    }

    fun start() {
        // Only the first call launches the job; later calls return at once.
        if (started.getAndSet(true)) return
        // Voice prefetch stops once the app leaves the foreground or keep() turns false.
        val warmup = InboxWarmup120(
            ::epoch,
            { db.messages().newestServerAt(it) },
            boundary::needsSync120,
            { ep, du, keep -> messages.prepareCachedVoice123(ep, du) { visibility.isForeground && keep() } },
            { ep, cursor -> messages.syncLatest(ep, cursor) },
        )
        // The body starts on the calling thread rather than waiting for the scope's dispatcher.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Counts socket connects that belong to the current session.
            val reconnects = socket.events
                .filter { it.name == "socket:connected" && it.originEpoch084 == epoch() }
                .runningFold(0L) { n, _ -> n + 1 }
            // combine emits only after every source has emitted. runningFold seeds reconnects with
            // 0, so it never holds the others back. The epoch is read only when a source emits,
            // and unchanged snapshots are dropped.
            combine(
                chats.chats.map(::inboxCandidates120),
                visibility.foreground,
                reconnects,
            ) { inbox, foreground, reconnect ->
                InboxSnapshot120(epoch(), foreground, inbox, reconnect)
            }.distinctUntilChanged()
                // A new snapshot cancels the warm-up still running for the previous one.
                .collectLatest { warmup.warm(it) }
        }
    }
}
