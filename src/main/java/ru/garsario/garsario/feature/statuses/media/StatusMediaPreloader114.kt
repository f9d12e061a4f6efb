/*
 * Preloads media for the current status and up to two following ones, in order, inside one
 * background job that each replace call swaps out. A generation counter under the monitor lock
 * marks the newest call, and the mutex serializes cancel-and-relaunch so only one job runs. An
 * item may publish only while its generation, job and per-item timeout are live and the authority
 * fence accepts the owner.
 */
package ru.garsario.garsario.feature.statuses.media

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class StatusMediaPreloader114(
    private val scope: CoroutineScope,
    private val loader: StatusMediaLoader114,
    private val authorityFence: (StatusMediaOwner114, () -> Unit) -> Boolean,
    private val itemTimeoutMs: Long = 15_000
) {
    /**
     * Construction throws unless the per-item timeout is 1 to 15000 ms.
     */
    init { require(itemTimeoutMs in 1..15_000) }
    private val updates = Mutex()
    // Bumped on every replace/cancel; a pending call whose ticket no longer matches is stale.
    private var generation = 0L
    private var job: Job? = null
    private val monitor = Any()

    suspend fun replace(owner: StatusMediaOwner114, current: StatusMediaRequest114, next: List<StatusMediaRequest114>) {
        // Example: current A, next [B, A, C]; take(2) gives B, A, and distinct keys leave [A, B].
        val plan = (listOf(current) + next.take(2)).distinctBy { it.key }
        // The ticket is taken before waiting on the mutex, so a newer call makes this one exit
        // without launching.
        val ticket = synchronized(monitor) { ++generation }
        updates.withLock {
            if (synchronized(monitor) { generation != ticket }) return@withLock
            job?.cancelAndJoin()
            currentCoroutineContext().ensureActive()
            synchronized(monitor) {
                if (generation != ticket) return@withLock
                lateinit var launchedJob: Job
                fun commit(publish: () -> Unit): Boolean = synchronized(monitor) {
                    generation == ticket && launchedJob.isActive && authorityFence(owner, publish)
                }
                // LAZY start ensures launchedJob is assigned before the body calls commit.
                launchedJob = scope.launch(start = CoroutineStart.LAZY) {
                    plan.forEach { request ->
                        currentCoroutineContext().ensureActive(); if (!commit {}) return@launch
                        // A timeout yields null and other failures are swallowed, so the next item
                        // still loads.
                        try { withTimeoutOrNull(itemTimeoutMs) {
                            val itemJob = currentCoroutineContext()[Job]!!
                            var active = true
                            // Clearing active in finally refuses late publish callbacks after the
                            // item times out.
                            try { loader.load(owner, request) { publish -> synchronized(monitor) { active && itemJob.isActive && commit(publish) } } }
                            finally { synchronized(monitor) { active = false } }
                        } } catch (exception: CancellationException) { throw exception } catch (ignored: Exception) {}
                    }
                }
                job = launchedJob
                launchedJob.start(); return@withLock
            }
        }
    }

    suspend fun cancel() {
        val ticket = synchronized(monitor) { ++generation }
        // The job is cleared only if no newer replace arrived meanwhile.
        updates.withLock { if (synchronized(monitor) { generation == ticket }) { job?.cancelAndJoin(); job = null } }
    }
}
