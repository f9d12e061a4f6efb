package ru.garsario.garsario.feature.chats.data

import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import ru.garsario.garsario.core.api.RequestSessionEpoch
import ru.garsario.garsario.core.storage.db.EpochCommitOpenHelper084
import ru.garsario.garsario.feature.chats.data.db.MessagesDao

@Singleton
class MessagesRepository(
    private val api: ChatsApi,
    private val dao: MessagesDao,
) {

    companion object {
        fun iso(t: Instant): String = ISO.format(t)
    }

    /**
     * Owner check captured for one operation, together with the commit epoch and request session
     * that were current when it was taken.
     */
    private class OwnerGuard076(
        private val current: () -> Boolean,
        val commit: EpochCommitOpenHelper084.CapturedEpoch?,
        val session: RequestSessionEpoch?,
    ) : () -> Boolean {
        override fun invoke(): Boolean = current()
    }

    private suspend fun fillHistoryGap(
        chatId: String,
        page: List<ChatMessage>,
        knownAt: Long?,
        current: OwnerGuard076,
    ): Pair<List<ChatMessage>, Boolean> {
        // Only a full page whose oldest message is newer than what the cache already had can
        // leave a gap between the page and the cache.
        if (page.size < REST_PAGE_SIZE || knownAt == null) return emptyList<ChatMessage>() to false
        // The cache already reaches the page's oldest message, so nothing is missing between them.
        if (knownAt >= page.first().createdAt.toEpochMilli()) return emptyList<ChatMessage>() to false
        // Walk down from the page's oldest message until contiguous with the cache, bounded by a
        // fixed number of chunks. The second value reports whether the bound was hit first.
        val gap = ArrayDeque<ChatMessage>()
        var boundary = page.first().createdAt
        // At most 10 chunks of 40, so one fill fetches at most 400 messages.
        repeat(GAP_MAX_CHUNKS) {
            // The owner is checked on both sides of the network call, so a response that arrives
            // after the owner moved is not used.
            requireOwner076(current)
            val older = api.messages(chatId, iso(boundary), origin = current.session)
            val chunkMarkers = parsedAscending(older)
            requireOwner076(current)
            if (chunkMarkers.isEmpty()) return gap.toList() to false
            // Each chunk is older than everything already gathered, so inserting at the front
            // keeps the gap oldest-first.
            gap.addAll(0, chunkMarkers)
            boundary = chunkMarkers.first().createdAt
            // Reached the cache, or a partial chunk that can only be the true oldest.
            if (boundary.toEpochMilli() <= knownAt) return gap.toList() to false
            if (chunkMarkers.size < REST_PAGE_SIZE) return gap.toList() to false
        }
        // Bound hit before reaching the cache: the gap may still hold unseen messages.
        return gap.toList() to true
    }

    /**
     * Loads the chat's history older than its oldest server-confirmed cached message and stores
     * it in the cache.
     */
    suspend fun loadOlder(chatId: String): OlderResult {
        val current = ownerGuard076()
        requireOwner076(current)
        // Without a server-confirmed message there is no cursor to page from.
        val cursor = dao.oldestServerAt(chatId) ?: return OlderResult(0, false)
        return try {
            val json = api.messages(chatId, iso(Instant.ofEpochMilli(cursor)), origin = current.session)
            val olderMessages = parsedAscending(json)
            requireOwner076(current)
            // Counted before the upsert, because once the rows are written every id would be found
            // and the count would be zero.
            val added = olderMessages.count { dao.get(it.id) == null } // rows not already cached
            guardedTransaction076(current) {
                requireOwner076(current) // abort the write if the owner moved
                dao.upsertAll(olderMessages.map { wire -> voiceRow103(wire) })
                requireOwner076(current)
            }
            offerVoice123(olderMessages.asReversed(), current)
            // A full page means older messages may remain.
            OlderResult(added, olderMessages.size >= REST_PAGE_SIZE)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not reported as a failed page.
            throw e
        } catch (e: Exception) {
            // Any other failure is reported as a failed page after re-checking the owner.
            requireOwner076(current)
            OlderResult(0, true, true)
        }
    }
}

private const val REST_PAGE_SIZE = 40
private const val GAP_MAX_CHUNKS = 10
