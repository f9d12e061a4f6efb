package ru.garsario.garsario.feature.chats.data

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred

/**
 * One optimistic text submission.
 */
class TextAdmission124(
    val message: ChatMessage,
    /** Epoch the row was admitted in. */
    val epoch: Long?,
    /** Time the message was first queued. */
    val queuedAt: Long,
    /** Reply target captured at admission. */
    val reply: ChatMessage?,
    /** Whether this admission is still authoritative. */
    private val authority: () -> Boolean,
) {
    private var attempted = false
    private var stashed: List<Attachment>? = null
    private val cancelled = AtomicBoolean(false)
    /**
     * Volatile because readers outside the lock must see the deferred swapped in by beginAttempt.
     */
    @Volatile var settled = CompletableDeferred<Unit>()
        private set
    /**
     * Keeps insertion order and ignores duplicate paths.
     */
    private val ownedCopies = LinkedHashSet<String>()

    /** What a new queue job carries: the reusable stash, or the message's own attachments. */
    @Synchronized fun attachmentsForQueue(): List<Attachment> = stashed ?: message.attachments

    /**
     * Store the job snapshot and record the owner copies it refers to.
     */
    @Synchronized
    fun rememberStash(attachments: List<Attachment>, newlyOwned: Collection<String>) {
        stashed = attachments
        ownedCopies.addAll(newlyOwned)
    }

    /**
     * Returns a copy so callers can iterate while rememberStash or forgetStash mutate the set.
     */
    @Synchronized fun ownedCopyPaths(): Set<String> = ownedCopies.toSet()

    /**
     * Drop the reusable queue snapshot and the owned copy paths.
     */
    @Synchronized
    fun forgetStash() {
        stashed = null
        ownedCopies.clear()
    }

    /** The first submit is always admitted; a retry is admitted only once the previous
     * attempt has settled, and then starts a fresh settlement. */
    fun beginAttempt(): Boolean {
        synchronized(this) {
            // A retry is refused while the previous attempt's settlement is still pending.
            if (!attempted || settled.isCompleted) {
                // Replacing the deferred lets callers await this attempt; anyone still holding the
                // old one already sees it completed.
                if (attempted) settled = CompletableDeferred()
                attempted = true
                return true
            }
        }
        return false
    }

    /** True while not cancelled and the authority still holds. */
    fun isCurrent(): Boolean = !cancelled.get() && authority()

    /** Cancellation is permanent. */
    fun cancel() = cancelled.set(true)
}
