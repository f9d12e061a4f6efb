package ru.garsario.garsario.feature.chats.data

import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.api.TokenStorage
import ru.garsario.garsario.core.push.persistPushChatPreview135
import ru.garsario.garsario.core.push.pushBindingOwner128
import ru.garsario.garsario.core.storage.db.AppDatabase
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.ChatRow
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class MessagesRepository @Inject constructor(
    private val api: ChatsApi,
    private val db: AppDatabase,
    private val dao: MessagesDao,
    private val syncBoundary: HistorySyncBoundary,
    private val tokens076: TokenStorage? = null,
) {
    companion object {
        fun iso(t: Instant): String = ISO.format(t)
    }

    /**
     * The guard is invoked directly as the owner check, because invoke delegates to current;
     * commit and session only travel along with it.
     */
    private class OwnerGuard076(
        private val current: () -> Boolean,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        val session: RequestSessionEpoch?,
    ) : () -> Boolean by current

    // Syncs the newest page of a chat into the local store under the owner guard.
    // Returns true when the page was full, so older messages may follow.
    private suspend fun syncLatestLocked(
        chatId: String,
        current: OwnerGuard076,
        pushPreview135: Boolean,
        pushSummary135: ChatSummary?,
    ): Boolean {
        requireOwner076(current)
        val knownAt = dao.newestServerAt(chatId)
        // knownAt and the ticket are read before the network call, so the later ticket comparisons
        // detect a boundary change made while the request was in flight.
        var ticket = syncBoundary.ticket(chatId)
        val dto = api.messages(
            chatId = chatId,
            session = current.session,
        )
        val page = dto.parsedAscending()
        // The owner is rechecked after the suspending fetch, since it may have changed while
        // waiting.
        requireOwner076(current)
        if (page.isEmpty()) {
            guardedTransaction076(current) {
                requireOwner076(current)
                // With nothing cached there is nothing to drop, and a changed ticket means the
                // boundary moved, so the cache is left untouched.
                if (knownAt == null || ticket != syncBoundary.ticket(chatId)) {
                    requireOwner076(current)
                    return@guardedTransaction076
                }
                // An empty latest page while the ticket is unchanged: every cached
                // server message up to the newest known one is dropped.
                val staleIds = dao.serverIdsFrom(chatId, Long.MIN_VALUE, knownAt)
                // Revocation runs before the rows are deleted.
                revokeReceived090(staleIds, current)
                dao.deleteIds(staleIds)
                requireOwner076(current)
            }
            ticket?.let { syncBoundary.clearIfCurrent(chatId, it, current) }
            return false
        }
        // A full page starting after the boundary (or the newest known message)
        // leaves a gap: the boundary is pinned and the ticket follows the pin.
        val boundaryAt = syncBoundary.get(chatId) ?: knownAt
        // 40 is the full-page size. For example, with boundaryAt 1000 and a 40-message page whose
        // oldest message is at 2000, messages between 1000 and 2000 are missing.
        if (boundaryAt != null && page.size >= 40 && boundaryAt < page.first().createdAt.toEpochMilli()) {
            ticket = ticket?.let { syncBoundary.pinIfCurrent(chatId, boundaryAt, it, current) }
        }
        // Writes the page, and for a push preview also the chat preview, in one
        // guarded transaction.
        guardedTransaction076(current) {
            requireOwner076(current)
            if (pushPreview135) {
                // The preview needs the bound owner; without one the work is cancelled.
                val pinned = tokens076?.let(::pushBindingOwner128)?.user
                    ?: throw CancellationException("push135_unknown_owner")
                val existing = db.chats().get(chatId) ?: pushSummary135
                    ?.takeIf { it.id == chatId }
                    ?.let { ChatRow.from(it, sortTimeRaw = Int.MIN_VALUE) }
                // A preview that could not be stored fails the whole transaction.
                persistPushChatPreview135(db, existing, page.last(), pinned)
                    ?: throw IOException("push135_summary_unavailable")
            }
            dao.upsertAll(page.map { voiceRow103(it) })
            requireOwner076(current)
        }
        // remote is newest first.
        val remote = page.asReversed()
        offerReceived090(remote, current)

        // Fills the history between the boundary and the page, outside the
        // transactions above.
        val (recovered, incompleteGap) = fillHistoryGap(chatId, page, boundaryAt, current)
        // recovered ends before the page starts, so appending keeps the list ascending.
        val merged = recovered + page // ascending
        // Writes the merged timeline and drops stale server rows in one guarded
        // transaction.
        guardedTransaction076(current) {
            requireOwner076(current)
            val rows = merged.map { voiceRow103(it) }
            val ok = ticket != null && ticket == syncBoundary.ticket(chatId)
            if (ok && page.size < 40) {
                // Current ticket and a short page: every cached server row up to
                // the page's newest message is replaced; rows missing from the
                // merged timeline are revoked.
                val stale = dao.serverIdsFrom(chatId, Long.MIN_VALUE, page.last().createdAt.toEpochMilli())
                val present = merged.mapTo(HashSet()) { it.id }
                // All stale rows are deleted, but only those absent from merged are revoked; the
                // rest are written back by the upsert below.
                revokeReceived090(stale.filter { it !in present }, current)
                dao.deleteIds(stale)
            } else if (ticket != null && ticket == syncBoundary.ticket(chatId)) {
                // Current ticket and a full page: only cached rows inside the
                // merged window that the server no longer returns are dropped.
                val windowFrom = merged.first().createdAt.toEpochMilli()
                val present = merged.mapTo(HashSet()) { it.id }
                val stale = dao.serverIdsFrom(
                    chatId,
                    windowFrom,
                    page.last().createdAt.toEpochMilli(),
                ).filter { it !in present }
                if (stale.isNotEmpty()) {
                    revokeReceived090(stale, current)
                    dao.deleteIds(stale)
                }
            }
            dao.upsertAll(rows)
            // The cap of 3000 rows is applied only after a complete gap fill.
            if (!incompleteGap) dao.trim(chatId, 3000)
            requireOwner076(current)
        }
        // Only a complete gap fill retires the ticket.
        if (!incompleteGap) ticket?.let { syncBoundary.clearIfCurrent(chatId, it, current) }
        // A page of 40 or more means older messages may follow.
        return page.size >= 40
    }

}
