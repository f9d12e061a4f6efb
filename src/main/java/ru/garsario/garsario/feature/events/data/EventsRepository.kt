package ru.garsario.garsario.feature.events.data

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.auth.data.AuthRepository

/**
 * Cache of family events, kept per family, plus per-event RSVP with optimistic updates that survive
 * refreshes. Cleared when the signed-in user changes.
 *
 * RSVP is optimistic and rolled back on error. Mutations run in the app [scope].
 */
@Singleton
class EventsRepository internal constructor(
    private val api: EventsApi,
    socketEvents: Flow<SocketEvent>,
    userIds: Flow<String?>,
    private val scope: CoroutineScope,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
) {
    @Inject
    constructor(
        api: EventsApi,
        socket: SocketService,
        auth: AuthRepository,
        scope: CoroutineScope,
        disk: JsonDiskCache,
    ) : this(api, socket.events, auth.state.map { it.user?.id }, scope, disk)

    private val lists = MutableStateFlow<Map<String, List<FamilyEvent>>>(emptyMap())
    /**
     * Null means not loaded yet, distinct from an empty archive.
     */
    private val _archived = MutableStateFlow<List<FamilyEvent>?>(null)
    val archived: StateFlow<List<FamilyEvent>?> = _archived.asStateFlow()

    /**
     * Optimistic RSVPs still in flight, re-applied to events parsed by [refresh] and [restore] so a
     * fresh list does not overwrite a just-set answer.
     */
    private val pendingRsvp = ConcurrentHashMap<String, String>()

    /**
     * Bumped on [clear]. A wire result captured before a clear must not resurrect stale events after it
     * resolves.
     */
    private val generation = AtomicInteger()

    /**
     * With one spare slot and DROP_OLDEST, tryEmit never fails; with no subscribers the signal is
     * simply lost, since nothing is replayed.
     */
    private val _changes = MutableSharedFlow<Unit>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Fires after local event changes (create, RSVP, archive, unarchive, remove), on `event:new` and
     * `event:updated` socket events, and when the socket (re)connects.
     */
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()

    init {
        scope.launch { socketEvents.collect { onSocketEvent(it.name) } }
        scope.launch {
            // distinctUntilChanged keeps a repeated id from clearing the cache.
            userIds.distinctUntilChanged().drop(1).collect { clear() } // drop(1): the initial emission
        }
    }

    internal fun onSocketEvent(name: String) {
        when (name) {
            "event:new", "event:updated", "socket:connected" -> _changes.tryEmit(Unit)
        }
    }

    fun observe(familyId: String?): Flow<List<FamilyEvent>?> =
        lists.map { it[key(familyId)] }.distinctUntilChanged()

    fun cached(familyId: String?): List<FamilyEvent>? = lists.value[key(familyId)]

    /** Fetch a family's calendar, preserving optimistic RSVPs. */
    suspend fun refresh(familyId: String?): List<FamilyEvent> {
        val started = generation.get()
        val now = java.time.Instant.now()
        val raw = api.list(familyId)
        val parsed = raw.parseEvents(now).map { it.withPendingRsvp() }
        // A clear during the fetch bumps the generation, so the result is returned to the caller
        // but never cached or written to disk, where it could bring back the previous user's
        // events.
        if (started != generation.get()) return parsed
        lists.update { it + (key(familyId) to parsed) }
        // Raw JSON is stored, so restore re-parses it against the time of restoring.
        disk.writeObjects(diskKey(familyId), raw)
        return parsed
    }

    /**
     * Seed [familyId]'s cache from disk, without touching the network. No-op if the family is already
     * cached.
     */
    suspend fun restore(familyId: String?) {
        if (key(familyId) in lists.value) return
        val started = generation.get()
        val raw = disk.readObjects(diskKey(familyId)) ?: return
        val parsed = raw.parseEvents(java.time.Instant.now()).map { it.withPendingRsvp() }
        if (started != generation.get()) return
        // Re-checked because a refresh may have filled this key during the disk read; the fresher
        // network list wins over disk.
        lists.update { if (key(familyId) in it) it else it + (key(familyId) to parsed) }
    }

    /** Fetch the archived events; failures propagate to the caller. */
    suspend fun refreshArchived(): List<FamilyEvent> {
        val started = generation.get()
        val raw = api.archived()
        val now = java.time.Instant.now()
        val parsed = raw.parseEvents(now)
        if (started != generation.get()) return parsed
        _archived.value = parsed
        disk.writeObjects(DISK_ARCHIVED, raw)
        return parsed
    }

    /** Seed the archived list from disk. No-op if already set / missing. */
    suspend fun restoreArchived() {
        if (_archived.value != null) return
        val started = generation.get()
        val raw = disk.readObjects(DISK_ARCHIVED) ?: return
        val parsed = raw.parseEvents(java.time.Instant.now())
        // Same guard as restore: a network result or a clear that lands during the disk read is
        // not overwritten.
        if (started == generation.get() && _archived.value == null) _archived.value = parsed
    }

    /** Load an event's details; failures propagate to the caller. */
    suspend fun details(eventId: String): EventDetails = EventDetails.fromJson(api.details(eventId))

    /** Optimistic RSVP, rolled back to the prior answer on error. */
    suspend fun rsvp(eventId: String, status: String): Unit = inAppScope {
        // Null when the event is not cached; a rollback then writes null into any list that gained
        // the event meanwhile.
        val previous = findEvent(eventId)?.myRsvp
        // The pending entry goes in before the optimistic write, so a refresh that parses between
        // the two still shows the new answer.
        pendingRsvp[eventId] = status
        setMyRsvp(eventId, status)
        try {
            api.rsvp(eventId, buildJsonObject { put("rsvp", status) })
            pendingRsvp.remove(eventId)
            _changes.tryEmit(Unit)
        } catch (t: Exception) {
            pendingRsvp.remove(eventId)
            setMyRsvp(eventId, previous)
            throw t
        }
    }

    /**
     * Creates an event and returns the server's copy. `familyId == null` creates a personal event.
     */
    suspend fun create(
        title: String,
        description: String?,
        location: String?,
        startsAt: java.time.Instant,
        familyId: String?,
    ): FamilyEvent = inAppScope {
        val body = createBody(title, description, location, startsAt, familyId)
        FamilyEvent.fromJson(api.create(body)).also { _changes.tryEmit(Unit) }
    }

    suspend fun archive(eventId: String): Unit = inAppScope {
        api.archive(eventId)
        // Removed from every family list, since one event can appear under several keys; the
        // archived list is left for the next refreshArchived.
        lists.update { map -> map.mapValues { (_, events) -> events.filterNot { it.id == eventId } } }
        _changes.tryEmit(Unit)
    }

    suspend fun unarchive(eventId: String): Unit = inAppScope {
        api.unarchive(eventId)
        _archived.update { it?.filterNot { e -> e.id == eventId } }
        _changes.tryEmit(Unit)
    }

    suspend fun remove(eventId: String): Unit = inAppScope {
        api.remove(eventId)
        lists.update { map -> map.mapValues { (_, events) -> events.filterNot { it.id == eventId } } }
        _archived.update { it?.filterNot { e -> e.id == eventId } }
        _changes.tryEmit(Unit)
    }

    private fun clear() {
        // Bumped first, so loads already past their API call see the mismatch before the state
        // below is emptied.
        generation.incrementAndGet()
        pendingRsvp.clear()
        lists.value = emptyMap()
        _archived.value = null
    }

    private fun findEvent(eventId: String): FamilyEvent? =
        lists.value.values.firstNotNullOfOrNull { events -> events.firstOrNull { it.id == eventId } }

    private fun setMyRsvp(eventId: String, status: String?) {
        lists.update { map ->
            map.mapValues { (_, events) ->
                events.map { if (it.id == eventId) it.copy(myRsvp = status) else it }
            }
        }
    }

    private fun FamilyEvent.withPendingRsvp(): FamilyEvent {
        val pending = pendingRsvp[id] ?: return this
        return copy(myRsvp = pending)
    }

    /**
     * Runs the block as a child of the app scope rather than the caller. If the caller is
     * cancelled, only its await stops, and the server call, the list update and any RSVP rollback
     * still finish.
     */
    private suspend fun <T> inAppScope(block: suspend () -> T): T = scope.async { block() }.await()

    companion object {
        private const val DISK_ARCHIVED = "events_archived"

        // A null family maps to "" in memory but "all" on disk: key(null) = "", diskKey(null) =
        // "events_all", diskKey("f1") = "events_f1".
        private fun key(familyId: String?) = familyId ?: ""
        private fun diskKey(familyId: String?) = "events_${familyId ?: "all"}"

        // Entries that fail to parse are dropped silently; one shared `now` gives every event in a
        // list the same reference time.
        private fun List<JsonObject>.parseEvents(now: java.time.Instant): List<FamilyEvent> =
            mapNotNull { runCatching { FamilyEvent.fromJson(it, now) }.getOrNull() }

        /** Request body for a new event; empty description and location are left out. */
        internal fun createBody(
            title: String,
            description: String?,
            location: String?,
            startsAt: Instant,
            familyId: String?,
        ): JsonObject = buildJsonObject {
            put("title", title)
            // Only null or "" is left out; whitespace-only text is still sent.
            if (!description.isNullOrEmpty()) put("description", description)
            if (!location.isNullOrEmpty()) put("location", location)
            put("startsAt", HumanDate.toServerIso(startsAt))
            if (familyId != null) put("familyId", familyId)
        }
    }
}
