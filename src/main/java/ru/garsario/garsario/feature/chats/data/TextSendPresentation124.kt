/*
 * Keeps optimistic text sends in a StateFlow map keyed by client message id and merges them into a
 * chat's stored message list. register admits a pending message while its admission is current and
 * fewer than 64 entries are held. committed, failed, retry, acknowledge and settled change the
 * entry's flags. present hides an entry once the stored list holds its client or server id, and
 * drops it once it is settled. attach and detach keep a consumer count per chat, and a committed,
 * settled, unfailed send is released when its chat has no consumer left.
 */
package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.core.api.TokenSnapshot
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence
import ru.garsario.garsario.feature.auth.data.SessionHooks

/**
 * Tracks text sends. A send enters through [register]; [committed], [failed],
 * [acknowledge] and [settled] move it along until [present] sees it in the
 * stored list and it is released.
 */
@Singleton
class TextSendPresentation124 @Inject constructor() : SessionHooks {

    private val mutable = MutableStateFlow<Map<String, TextPresentationEntry124>>(emptyMap())
    val state: StateFlow<Map<String, TextPresentationEntry124>> = mutable.asStateFlow()
    /**
     * Attach calls minus detach calls per chat id; a chat with no key counts as having no
     * consumers.
     */
    private val consumers = ConcurrentHashMap<String, Int>()

    fun attach(chatId: String) {
        consumers.compute(chatId) { _, count -> (count ?: 0) + 1 }
    }

    fun detach(chatId: String) {
        // The key is removed once the count would fall below one, so a detach for an unknown chat
        // leaves the counts unchanged.
        consumers.computeIfPresent(chatId) { _, count -> if (count <= 1) null else count - 1 }
        releaseDetached()
    }

    private fun releaseDetached() {
        // An entry is dropped only when it is committed, settled and not failed, and its chat has
        // no consumer; any other combination is kept.
        mutable.update { current ->
            current.filterValues { entry ->
                !entry.committed ||
                    !entry.settled ||
                    entry.failed ||
                    consumers[entry.admission.message.chatId] != null
            }
        }
    }

    /**
     * Holding the monitor serializes register calls, so two of them cannot both pass the size and
     * duplicate checks before either inserts; the other mutators do not take it.
     */
    fun register(admission: TextAdmission124): Boolean = synchronized(this) {
        // Pruning first frees slots held by stale admissions before the 64-entry cap is checked.
        prune()
        // A stale admission or a full map returns false, but a non-pending message or a duplicate
        // id makes require throw.
        if (!admission.isCurrent() || mutable.value.size >= 64) return false
        require(admission.message.isPending)
        require(admission.message.id !in mutable.value)
        mutable.update { it + (admission.message.id to TextPresentationEntry124(admission)) }
        true
    }

    fun get(id: String): TextPresentationEntry124? = state.value[id]

    fun committed(id: String) = mutable.update {
        // Unknown ids leave the map unchanged, and committing also clears an earlier failure.
        it[id]?.let { entry -> it + (id to entry.copy(committed = true, failed = false)) } ?: it
    }

    /**
     * Marks the send as failed unless the server has already acknowledged it.
     */
    fun failed(id: String) = mutable.update {
        it[id]?.let { entry -> it + (id to entry.copy(failed = entry.serverId == null)) } ?: it
    }

    fun retry(id: String) = mutable.update {
        // Clearing settled keeps a retried send from being released until settled is called again.
        it[id]?.let { entry -> it + (id to entry.copy(failed = false, settled = false)) } ?: it
    }

    fun forget(id: String) = mutable.update { it - id }

    fun settled(admission: TextAdmission124) {
        // The admission's settled signal completes even when its entry has already been removed.
        admission.settled.complete(Unit)
        mutable.update {
            it[admission.message.id]?.let { entry ->
                it + (admission.message.id to entry.copy(settled = true))
            } ?: it
        }
        releaseDetached()
    }

    fun acknowledge(clientId: String?, server: ChatMessage, epoch: Long?) {
        // The update is also skipped when the entry is missing or stale, when the epoch differs
        // (null against a value counts as different), or when the chat or sender differs.
        if (clientId == null || server.isLocal) return
        mutable.update { current ->
            val entry = current[clientId] ?: return@update current
            val admission = entry.admission
            if (!admission.isCurrent() || admission.epoch != epoch ||
                admission.message.chatId != server.chatId ||
                admission.message.senderId != server.senderId
            ) {
                current
            } else {
                // Storing the server id lets present match the stored row even when it carries
                // only the server id.
                current + (clientId to entry.copy(
                    committed = true,
                    failed = false,
                    serverId = server.id
                ))
            }
        }
        releaseDetached()
    }

    fun prune() = mutable.update { current ->
        current.filterValues { it.admission.isCurrent() }
    }

    fun present(chatId: String, stored: List<ChatMessage>?): List<ChatMessage>? {
        // One snapshot is read for the whole pass, and flags are written back afterwards in a
        // single update.
        val current = state.value
        val confirmed = (stored.orEmpty()).map { it.id }.toHashSet()
        val remove = linkedSetOf<String>()
        val handedOver = linkedSetOf<String>()
        val visible = ArrayList<TextPresentationEntry124>()
        for (entry in current.values) {
            val admission = entry.admission
            if (!admission.isCurrent()) {
                remove += admission.message.id
                continue
            }
            if (admission.message.chatId != chatId) continue
            // Once handedOver is set, the entry stays hidden even if a later stored list lacks its
            // row.
            if (entry.handedOver || admission.message.id in confirmed ||
                entry.serverId?.let(confirmed::contains) == true
            ) {
                // Unsettled matches are only marked handedOver, so a later call can drop them once
                // they are settled.
                if (entry.settled) remove += admission.message.id else handedOver += admission.message.id
                continue
            }
            visible.add(entry)
        }
        val optimistic = visible
            .sortedByDescending { it.admission.queuedAt }
            .map { entry ->
                entry.admission.message.copy(
                    status = if (entry.failed) SendStatus.Failed else SendStatus.Sending
                )
            }
        if (remove.isNotEmpty() || handedOver.isNotEmpty()) {
            // This runs against the latest map rather than the snapshot, so entries registered in
            // the meantime survive.
            mutable.update { existing ->
                (existing - remove).mapValues { (id, value) ->
                    if (id in handedOver) value.copy(handedOver = true) else value
                }
            }
        }
        // Stored is returned unchanged, which can be null.
        if (optimistic.isEmpty()) return stored
        val local = (stored.orEmpty()).filter { it.isPending }
        // Optimistic rows and stored pending rows are ordered newest createdAt first, ahead of all
        // non-pending stored rows, which keep their order.
        return (optimistic + local).sortedByDescending { it.createdAt } +
            (stored.orEmpty()).filterNot { it.isPending }
    }

    override suspend fun wipeUserData() {
        mutable.value = emptyMap()
    }

    override suspend fun wipeUserData(fence: SessionCleanupFence) {
        fence.run {
            mutable.value = emptyMap()
        }
    }
}
