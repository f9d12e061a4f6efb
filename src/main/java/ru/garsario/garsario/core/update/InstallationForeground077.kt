/*
 * Runs installation delivery one call at a time under a mutex on the IO dispatcher. foreground
 * reads the readiness config and the captured session once, rejects incomplete sessions, and
 * passes a current() check into the journal's enqueue and foreground steps, so work stops as soon
 * as the config, owner or login epoch changes. The journal is created lazily on first use and
 * shared by foreground and logout. consumedConfirmation remembers which owner, epoch and revision
 * triple has already been reported as a fresh login, and logout clears it for the matching owner.
 */
package ru.garsario.garsario.core.update

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.garsario.garsario.feature.auth.data.SessionCleanupFence

/**
 * Serializes installation delivery. The configuration, owner and login epoch are
 * captured once per call; work is only carried on while they still match.
 */
class InstallationForeground077(
    private val context: Context,
    private val readiness: () -> String? = { null },
    private val capture: () -> InstallationSession077?,
    private val snapshot: (String) -> InstallationSnapshot077,
    val send: suspend (InstallationSession077, InstallationSnapshot077, () -> Boolean) -> InstallationResponse077,
    private val journalFactory: () -> InstallationJournal077 = {
        InstallationJournal077(context, enabled = { readiness() != null })
    }
) {
    // Both public calls hold this lock, so journal and consumedConfirmation are never changed
    // concurrently.
    private val mutex = Mutex()
    private var journal: InstallationJournal077? = null
    // Holds owner key, login epoch and confirmation revision of the last confirmation marked
    // consumed; null means none.
    private var consumedConfirmation: Triple<String, Long, Long>? = null

    suspend fun foreground(launch: Boolean = false): InstallationJournal077.Outcome = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                val config = readiness() ?: return@withLock InstallationJournal077.Outcome.OFF
                val captured = capture() ?: return@withLock InstallationJournal077.Outcome.STALE
                // A revision of 0, a blank bearer or a blank owner key returns STALE before any
                // journal is created.
                if (captured.confirmationRevision <= 0L || captured.bearer.isBlank() || captured.ownerKey.isBlank()) {
                    return@withLock InstallationJournal077.Outcome.STALE
                }
                // Only config, owner key and login epoch are compared, so a new bearer or revision
                // for the same login keeps the work current.
                fun current() = readiness() == config && capture()?.let {
                    it.ownerKey == captured.ownerKey && it.loginEpoch == captured.loginEpoch
                } == true

                if (!current()) return@withLock InstallationJournal077.Outcome.STALE
                val values = journal ?: journalFactory().also { journal = it }
                val enqueue = values.enqueue(
                    ownerKey = { captured.ownerKey },
                    config = config,
                    current = ::current,
                    snapshot = { snapshot(InstallationIdentity077(context).getOrCreate()) }
                )
                if (enqueue == InstallationJournal077.Outcome.STALE || enqueue == InstallationJournal077.Outcome.OFF) return@withLock enqueue
                if (!current()) return@withLock InstallationJournal077.Outcome.STALE

                val key = Triple(captured.ownerKey, captured.loginEpoch, captured.confirmationRevision)
                // True once per new triple: for owner A, epoch 3, revision 5 already consumed,
                // this is false; revision 6 makes it true.
                val postLogin = consumedConfirmation != key
                val outcome = values.foreground(
                    ownerKey = { captured.ownerKey },
                    config = config,
                    current = ::current,
                    launch = launch,
                    authConfirmed = postLogin,
                    send = { queuedSnapshot, queued -> send(captured, queuedSnapshot, { current() && queued() }) }
                )
                // Mark the confirmation consumed whatever the outcome, as long
                // as the session is still the captured one.
                if (current()) consumedConfirmation = key
                outcome
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                InstallationJournal077.Outcome.RETRY
            }
        }
    }

    suspend fun logout(capturedOwnerKey: String?, fence: SessionCleanupFence? = null): Unit = withContext(Dispatchers.IO) {
        // The journal is created before the null check, so a null owner still creates it and then
        // returns without clearing anything.
        mutex.withLock {
            (journal ?: journalFactory().also { journal = it }).logout(capturedOwnerKey ?: return@withLock, fence)
            val clear = {
                if (consumedConfirmation?.first == capturedOwnerKey) consumedConfirmation = null
            }
            // With a fence, the clearing step is handed to fence.run instead of running directly.
            if (fence == null) clear() else fence.run(clear)
        }
    }
}
