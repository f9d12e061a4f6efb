/*
 * Runs one foreground pass of an installation push. It reads a readiness token and a valid
 * captured context, then, on the IO dispatcher under a mutex, checks a metadata proof, reserves a
 * journal slot and hands the journal a fetch function and a guarded send. The local current()
 * check compares the readiness token and provider binding with those captured at entry, and it is
 * re-run around each step so that a changed state ends the pass as STALE. The journal and the
 * consumed confirmation key persist between passes.
 */
package ru.garsario.garsario.core.update

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class InstallationPushForeground077(
    private val context: Context,
    private val readiness: () -> String? = { null },
    private val capture: () -> InstallationPushContext077?,
    private val metadataProof: suspend (InstallationPushContext077, String) -> String?,
    private val send: suspend (
        InstallationPushContext077,
        InstallationPushBody077,
        () -> Boolean,
    ) -> InstallationPushResponse077,
    private val journalFactory: () -> InstallationPushJournal077 = {
        InstallationPushJournal077(context, { readiness() != null })
    },
) {
    private val mutex = Mutex()
    private var journal: InstallationPushJournal077? = null
    // Holds the owner key, login epoch and confirmation revision from the last pass that was still
    // current when it finished.
    private var consumedConfirmation: Triple<String, Long, Long>? = null
    suspend fun foreground(launch: Boolean = false): InstallationPushJournal077.Outcome {
        // A null readiness token returns OFF before capture is ever called.
        val ready = readiness() ?: return InstallationPushJournal077.Outcome.OFF
        val fixed = capture()?.takeIf { it.valid() }
            ?: return InstallationPushJournal077.Outcome.STALE
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                // True only if the readiness token still equals the one read at entry and a fresh
                // capture still has the same provider binding as fixed.
                fun current() = readiness() == ready && capture()?.sameProviderBinding(fixed) == true
                try {
                    if (!current()) return@withContext InstallationPushJournal077.Outcome.STALE
                    // The metadata proof must match the captured installation before a journal is created.
                    val proof = metadataProof(fixed, ready)
                    if (proof != fixed.installationId || !current()) {
                        return@withContext InstallationPushJournal077.Outcome.STALE
                    }
                    // The journal is built once, on the first pass that gets this far, and reused
                    // afterwards; the mutex serialises access to this field.
                    val active = journal ?: journalFactory().also { journal = it }
                    val reserved = active.reserve({ fixed }, ready, { current() })
                    // Off, stale or waiting reservations end this pass.
                    if (reserved in setOf(InstallationPushJournal077.Outcome.OFF,
                            InstallationPushJournal077.Outcome.STALE,
                            InstallationPushJournal077.Outcome.WAIT)
                    ) return@withContext reserved
                    val confirmationKey =
                        Triple(fixed.session.ownerKey, fixed.session.loginEpoch,
                            fixed.session.confirmationRevision)
                    // False only when this exact triple was already consumed, for example on a
                    // repeat pass with an unchanged confirmation revision.
                    val eligible = consumedConfirmation != confirmationKey
                    val fetch = { capture()?.takeIf { current() } }
                    // Each send re-checks the metadata proof and the caller's validity first.
                    val guardedSend: suspend (InstallationPushContext077, InstallationPushBody077,
                        () -> Boolean) -> InstallationPushResponse077 = { context, body, valid ->
                        if (metadataProof(context, ready) != context.installationId || !valid()) {
                            // In this case send is never called.
                            InstallationPushResponse077(InstallationPushResult077.STALE)
                        } else send(context, body, valid)
                    }
                    val outcome = active.foreground(fetch, ready, { current() }, launch,
                        eligible, guardedSend)
                    // The key is recorded only if state is still current, so a pass that went
                    // stale does not consume the confirmation.
                    if (current()) consumedConfirmation = confirmationKey
                    outcome
                } catch (e: CancellationException) {
                    // Rethrown so that coroutine cancellation propagates rather than becoming
                    // RETRY.
                    throw e
                } catch (e: Exception) {
                    InstallationPushJournal077.Outcome.RETRY
                }
            }
        }
    }
}
