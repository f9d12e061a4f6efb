/*
 * Keeps one session's contact alias snapshot, publishes its names through a StateFlow, and
 * coordinates source selection, refresh and writes against a remote transport with a local cache
 * as fallback. Plain state is guarded by a monitor, and network calls are serialized by a
 * coroutine mutex. A generation counter goes up on every readiness, session, permission or source
 * change. Callers first obtain a Ticket, which captures owner, generation and revision, and then
 * pass it to selectSource or publish. Those methods check the ticket before and after the request,
 * so work started under an outdated state returns Stale.
 */
package ru.garsario.garsario.feature.contacts.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.garsario.garsario.feature.contacts.data.ContactAliasOutcome080.Accepted
import ru.garsario.garsario.feature.contacts.data.ContactAliasOutcome080.Conflict
import ru.garsario.garsario.feature.contacts.data.ContactAliasOutcome080.Denied
import ru.garsario.garsario.feature.contacts.data.ContactAliasOutcome080.Failed
import ru.garsario.garsario.feature.contacts.data.ContactAliasOutcome080.Off
import ru.garsario.garsario.feature.contacts.data.ContactAliasOutcome080.Stale

class ContactAliasStore080(
    private val transport: ContactAliasTransport080,
    private val cache: ContactAliasCache080,
) {
    /**
     * Monitor for all mutable fields below; it is held only for short in-memory steps and never
     * across a suspending transport call.
     */
    private val lock = Any()
    /**
     * Serializes selectSource, refresh and publish so only one network exchange runs at a time.
     */
    private val requests = Mutex()
    private val mutableNames = MutableStateFlow<Map<String, String>>(emptyMap())
    private var ready = false
    private var permission = false
    private var session: ContactAliasSession080? = null
    /**
     * Any captured value that differs from this marks a ticket or refresh token as outdated.
     */
    private var generation = 0L
    private var current: ContactAliasSnapshot080? = null
    private var source: ContactAliasSource080? = null

    val names: StateFlow<Map<String, String>> = mutableNames

    /**
     * canWrite needs readiness, permission and a loaded source that allows writing; with no
     * source, every source-derived flag reads false.
     */
    fun sourceUiState(): ContactAliasUiState080 =
        synchronized(lock) {
            val selected = source
            ContactAliasUiState080(
                enabled = ready,
                hasPermission = permission,
                canWrite = ready && permission && selected?.canWrite == true,
                sourceSelected = selected?.selected == true,
                isCurrentSource = selected?.isCurrentSource == true,
            )
        }

    /**
     * toString hides the fields so logging a ticket never prints the session it carries.
     */
    data class Ticket(val owner: ContactAliasSession080, val generation: Long, val revision: String) {
        override fun toString() = "ContactAliasTicket080(redacted)"
    }

    /**
     * Every call discards source and snapshot and bumps the generation, even when readiness does
     * not change; both proofs must be non-blank for ready to be true.
     */
    fun setReadiness(contractProof: String?, liveProof: String?) {
        synchronized(lock) {
            generation += 1
            ready = !contractProof.isNullOrBlank() && !liveProof.isNullOrBlank()
            source = null
            current = null
            mutableNames.value = emptyMap()
            // Cache failures are swallowed, and a cached snapshot only seeds state if accept
            // agrees.
            if (ready) session?.let { runCatching { cache.read(it.ownerId) }.getOrNull()?.let(::accept) }
        }
    }

    fun setSession(value: ContactAliasSession080?) {
        synchronized(lock) {
            // Same session means nothing to invalidate, so the generation stays as is.
            if (session == value) return
            generation += 1
            val previous = session
            session = value
            source = null
            // The cached snapshot survives only for the same owner with the same credential epoch.
            val preserve = previous?.ownerId == value?.ownerId && previous?.credentials?.epoch == value?.credentials?.epoch
            if (!preserve) {
                // The outgoing owner's cached snapshot is dropped, and a delete failure is
                // ignored.
                previous?.let { runCatching { cache.delete(it.ownerId) } }
                current = null
                mutableNames.value = emptyMap()
            }
            if (ready) value?.let { runCatching { cache.read(it.ownerId) }.getOrNull()?.let(::accept) }
        }
    }

    fun setPermission(granted: Boolean) {
        synchronized(lock) {
            // The generation only moves on a real change, so repeating the same value keeps
            // existing tickets valid.
            if (permission != granted) {
                permission = granted
                generation += 1
            }
        }
    }

    fun collectionTicket(): Ticket? =
        synchronized(lock) {
            val owner = session ?: return null
            val snapshot = current ?: return null
            val selected = source ?: return null
            // The loaded source must describe the same revision as the held snapshot; a mismatch
            // means the two came from different states and writing is refused.
            if (!ready || !permission || !selected.canWrite || selected.revision != snapshot.revision) return null
            Ticket(owner, generation, snapshot.revision)
        }

    /**
     * Returns false once anything has bumped the generation, including a successful publish made
     * with this very ticket.
     */
    fun collectionCurrent(ticket: Ticket): Boolean =
        synchronized(lock) {
            active(ticket.owner, ticket.generation) && permission && source?.canWrite == true && current?.revision == ticket.revision
        }

    /**
     * Unlike collectionTicket, no loaded source is needed, but the request must come from the
     * user.
     */
    fun sourceSelectionTicket(userInitiated: Boolean): Ticket? =
        synchronized(lock) {
            val owner = session ?: return null
            val snapshot = current ?: return null
            if (!ready || !permission || !userInitiated) return null
            Ticket(owner, generation, snapshot.revision)
        }

    suspend fun selectSource(ticket: Ticket): ContactAliasOutcome080 =
        requests.withLock {
            val selected = synchronized(lock) {
                // A non-local return here leaves selectSource and releases both the monitor and
                // the mutex.
                if (!active(ticket.owner, ticket.generation) || !permission || current?.revision != ticket.revision) return Stale
                current
            } ?: return Stale
            try {
                val body = ContactAliasProtocol080.selectSource(ticket.revision)
                val reply = transport.request(ticket.owner, "POST", true, body)
                synchronized(lock) {
                    if (!active(ticket.owner, ticket.generation) || !permission) return Stale
                    // Only 200 and 201 proceed; 403 and 409 drop the source and invalidate
                    // tickets, and every other code fails without touching state.
                    when (reply.code) {
                        200, 201 -> Unit
                        403, 409 -> {
                            source = null
                            generation += 1
                            return if (reply.code == 409) Conflict else Denied
                        }
                        else -> return Failed
                    }
                    val snapshot = reply.json?.let(ContactAliasProtocol080::snapshot) ?: return Failed
                    // The server must echo exactly the entries held before the request, and its
                    // snapshot must not be older than the current one.
                    if (snapshot.entries != selected.entries || !accept(snapshot)) return Failed
                    source = ContactAliasSource080(snapshot.revision, true, true, true)
                    generation += 1
                    // Cache writes are best effort; state has already been updated either way.
                    runCatching { cache.write(ticket.owner.ownerId, snapshot) }
                    Accepted
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Failed
            }
        }

    suspend fun refresh(): ContactAliasOutcome080 =
        requests.withLock {
            // Pairs the owner with the generation at start; without a session or readiness nothing
            // is requested.
            val (owner, token) = synchronized(lock) { session?.takeIf { ready }?.let { it to generation } } ?: return Off
            try {
                val snapshotReply = transport.request(owner, "GET", false, null)
                // Checked between the two requests so a change in session or generation skips the
                // second call.
                if (!synchronized(lock) { owner == session && token == generation && ready }) return Stale
                val sourceReply = transport.request(owner, "GET", true, null)
                if (snapshotReply.code != 200 || sourceReply.code != 200) return Failed
                val snapshot = snapshotReply.json?.let(ContactAliasProtocol080::snapshot) ?: return Failed
                val loadedSource = sourceReply.json?.let(ContactAliasProtocol080::source) ?: return Failed
                synchronized(lock) {
                    if (!active(owner, token)) return Stale
                    // Snapshot and source must share a revision; otherwise the pair is
                    // inconsistent and nothing is stored.
                    if (snapshot.revision != loadedSource.revision || !accept(snapshot)) return Failed
                    source = loadedSource
                    generation += 1
                    runCatching { cache.write(owner.ownerId, snapshot) }
                    Accepted
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Failed
            }
        }

    suspend fun publish(ticket: Ticket, matchedEntries: List<ContactAliasEntry080>): ContactAliasOutcome080 =
        requests.withLock {
            // Serialization errors fail before any state check or network call.
            val body = try {
                ContactAliasProtocol080.write(ticket.revision, matchedEntries)
            } catch (_: Exception) {
                return Failed
            }
            synchronized(lock) {
                // Same conditions as collectionCurrent, checked before sending.
                if (!active(ticket.owner, ticket.generation) || !permission || source?.canWrite != true || current?.revision != ticket.revision) return Stale
            }
            try {
                val reply = transport.request(ticket.owner, "PUT", false, body)
                synchronized(lock) {
                    if (!active(ticket.owner, ticket.generation) || !permission) return Stale
                    when {
                        reply.code == 403 || reply.code == 409 -> {
                            source = null
                            generation += 1
                            return if (reply.code == 409) Conflict else Denied
                        }
                        reply.code != 200 -> return Failed
                    }
                    val snapshot = reply.json?.let(ContactAliasProtocol080::snapshot) ?: return Failed
                    // The reply is compared against entries sorted by userId, so the caller's
                    // ordering does not matter.
                    val sent = matchedEntries.sortedBy(ContactAliasEntry080::userId)
                    // The revision must strictly increase over the ticket's; for example, a reply
                    // with the same revision as the ticket fails even if its entries match.
                    if (snapshot.entries != sent || ContactAliasProtocol080.compareRevision(snapshot.revision, ticket.revision) <= 0 || !accept(snapshot)) return Failed
                    generation += 1
                    // The positional copy replaces the first three properties of the source with
                    // the new revision and two true flags.
                    source = source?.copy(snapshot.revision, true, true)
                    runCatching { cache.write(ticket.owner.ownerId, snapshot) }
                    Accepted
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                Failed
            }
        }

    /**
     * Returns false without changing state when the snapshot is rejected; on success it replaces
     * current and pushes its names to observers.
     */
    private fun accept(snapshot: ContactAliasSnapshot080): Boolean {
        val old = current
        if (old != null) {
            val compared = ContactAliasProtocol080.compareRevision(snapshot.revision, old.revision)
            // An older revision is refused, and so is a same-revision snapshot with different
            // content; an identical snapshot is accepted again and re-emitted.
            if (compared < 0 || (compared == 0 && snapshot != old)) return false
        }
        current = snapshot
        mutableNames.value = snapshot.names
        return true
    }

    /**
     * Requires readiness, the same session object by equality, and no generation change since the
     * value was captured.
     */
    private fun active(owner: ContactAliasSession080, captured: Long): Boolean =
        ready && owner == session && generation == captured
}
