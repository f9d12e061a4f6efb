/*
 * Keeps poll lists per family and the poll archive as in-memory state flows, fills them from the
 * server or from the disk cache, and sends votes, creation, archiving and deletion through the
 * API. Network loads and disk restores both save the current generation number first, and drop
 * their result if a user change has bumped it in the meantime. Mutations run in the repository's
 * own scope and then edit the in-memory lists or emit on changes, or both. A socket reconnect also
 * signals changes. A change of user wipes the memory state but leaves disk entries in place.
 */
package ru.garsario.garsario.feature.voting.data

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.garsario.garsario.core.cache.JsonDiskCache
import ru.garsario.garsario.core.realtime.SocketEvent
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.util.HumanDate
import ru.garsario.garsario.feature.auth.data.AuthRepository

/**
 * Списки опросов по familyId и архив опросов: память плюс дисковый кэш, мутации через [PollsApi].
 */
@Singleton
class PollsRepository(
    private val api: PollsApi,
    socketEvents: Flow<SocketEvent>,
    userIds: Flow<String?>,
    private val scope: CoroutineScope,
    private val disk: JsonDiskCache = JsonDiskCache.disabled(),
) {
    /**
     * Poll lists keyed by key(familyId), so a null family and an empty family share the entry "".
     */
    private val lists = MutableStateFlow<Map<String, List<Poll>>>(emptyMap())
    /**
     * A null value means the archive has not been loaded or restored yet, which is different from
     * an empty archive.
     */
    private val _archived = MutableStateFlow<List<Poll>?>(null)
    val archived: StateFlow<List<Poll>?> = _archived.asStateFlow()
    /**
     * Bumped only by clear; loads compare it before and after their suspension to detect a reset
     * in between.
     */
    private val generation = AtomicInteger()

    /**
     * With no replay and one buffered slot that drops the oldest value, tryEmit always succeeds,
     * and a subscriber that joins later misses earlier signals.
     */
    private val _changes = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Сигнал об изменении опросов: после создания, архивации, разархивации и удаления,
     * а также при подключении сокета. Несобранные сигналы сливаются в один.
     */
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()

    /**
     * Derives the user id stream from auth state, so a logout shows up as null.
     */
    @Inject
    constructor(
        api: PollsApi,
        socket: SocketService,
        auth: AuthRepository,
        scope: CoroutineScope,
        disk: JsonDiskCache,
    ) : this(api, socket.events, auth.state.map { it.user?.id }, scope, disk)

    init {
        scope.launch {
            // Each socket event is forwarded by name; onSocketEvent acts on the connect event
            // only.
            socketEvents.collect { e -> onSocketEvent(e.name) }
        }
        // При смене пользователя кэш сбрасывается; начальное значение пропускается.
        scope.launch {
            // distinctUntilChanged stops repeated emissions of the same id from clearing. For
            // example, null, then "u1", then "u1" clears once.
            userIds.distinctUntilChanged().drop(1).collect { clear() }
        }
    }

    /**
     * Any other event name is ignored.
     */
    internal fun onSocketEvent(name: String) {
        if (name == "socket:connected") {
            _changes.tryEmit(Unit)
        }
    }

    /**
     * Emits null until the family's list is loaded or restored; distinctUntilChanged hides updates
     * made to other families.
     */
    fun observe(familyId: String?): Flow<List<Poll>?> =
        lists.map { it[key(familyId)] }.distinctUntilChanged()

    /**
     * A snapshot read with no suspension; it returns null when nothing is stored yet.
     */
    fun cached(familyId: String?): List<Poll>? = lists.value[key(familyId)]

    /** Загружает список опросов, кладёт его в память и на диск. */
    suspend fun refresh(familyId: String?): List<Poll> {
        // Captured before the network call, so a clear during the call makes the check below fail.
        val gen = generation.get()
        val list = api.list(familyId)
        val polls = list.parsePolls()
        // Результат отбрасывается, если за время запроса кэш был сброшен.
        if (gen == generation.get()) {
            lists.update { map: Map<String, List<Poll>> -> map + (key(familyId) to polls) }
            // Stores the raw JSON objects, including entries that did not parse, so restore parses
            // them again.
            disk.writeObjects(diskKey(familyId), list)
        }
        // The parsed list is returned to the caller even when the generation check discarded it.
        return polls
    }

    /** Подставляет список с диска, если в памяти для этого familyId ещё ничего нет. */
    suspend fun restore(familyId: String?) {
        // Data already in memory, from refresh for example, takes priority over the disk copy.
        if (lists.value.containsKey(key(familyId))) return
        val gen = generation.get()
        val list = disk.readObjects(diskKey(familyId)) ?: return
        val polls = list.parsePolls()
        if (gen == generation.get()) {
            // The check is repeated here because a refresh may have stored this family's list
            // while the disk read was suspended.
            lists.update { map: Map<String, List<Poll>> ->
                if (map.containsKey(key(familyId))) map else map + (key(familyId) to polls)
            }
        }
    }

    /** Загружает архив опросов, кладёт его в память и на диск. */
    suspend fun refreshArchived(): List<Poll> {
        val gen = generation.get()
        val list = api.archived()
        val polls = list.parsePolls()
        if (gen == generation.get()) {
            // Replaces the archive as a whole; a failed API call leaves the previous value
            // untouched.
            _archived.value = polls
            disk.writeObjects(DISK_ARCHIVED, list)
        }
        return polls
    }

    /** Подставляет архив с диска, если в памяти его ещё нет. */
    suspend fun restoreArchived() {
        if (_archived.value != null) return
        val gen = generation.get()
        val list = disk.readObjects(DISK_ARCHIVED) ?: return
        val polls = list.parsePolls()
        // The null check is repeated because refreshArchived may have filled the archive during
        // the disk read.
        if (gen == generation.get() && _archived.value == null) _archived.value = polls
    }

    suspend fun details(pollId: String): PollDetails =
        PollDetails.fromJson(api.details(pollId))

    suspend fun vote(
        pollId: String,
        optionId: String? = null,
        customText: String? = null,
    ) {
        // Runs in the repository scope, so the vote and the follow-up refreshes are not cancelled
        // together with the caller.
        inAppScope {
            api.vote(pollId, voteBody(optionId, customText))
            // Обновляются только списки, где есть этот опрос; ошибка одного не прерывает остальные.
            lists.value.filterValues { polls -> polls.any { it.id == pollId } }.keys.forEach { fid ->
                try {
                    // The key "" is mapped back to null, so a list stored for a null family is
                    // requested with a null familyId.
                    refresh(fid.ifEmpty { null })
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    // ошибка обновления одного списка игнорируется
                }
            }
        }
    }

    suspend fun create(
        question: String,
        options: List<String>,
        votesPublic: Boolean,
        allowCustom: Boolean,
        closesAt: LocalDateTime?,
        familyId: String?,
    ): Poll = inAppScope {
        // closesAt is interpreted in the device's default time zone.
        val body = createBody(question, options, votesPublic, allowCustom, closesAt, familyId, ZoneId.systemDefault())
        val json = api.create(body)
        // The new poll is not put into any list; emitting on changes is the only notification.
        Poll.fromJson(json).also { _changes.tryEmit(Unit) }
    }

    suspend fun archive(pollId: String) {
        inAppScope {
            api.archive(pollId)
            // Removes the poll from every family list but does not add it to the archive.
            lists.update { map: Map<String, List<Poll>> ->
                map.mapValues { (_, polls) -> polls.filter { it.id != pollId } }
            }
            _changes.tryEmit(Unit)
        }
    }

    suspend fun unarchive(pollId: String) {
        inAppScope {
            api.unarchive(pollId)
            // Removes the poll from the archive without putting it back into any list; an archive
            // that is still null stays null.
            _archived.update { list: List<Poll>? -> list?.filter { it.id != pollId } }
            _changes.tryEmit(Unit)
        }
    }

    /** Удаляет опрос и убирает его из всех списков и из архива. */
    suspend fun remove(pollId: String) {
        inAppScope {
            api.remove(pollId)
            lists.update { map: Map<String, List<Poll>> ->
                map.mapValues { (_, polls) -> polls.filter { it.id != pollId } }
            }
            _archived.update { list: List<Poll>? -> list?.filter { it.id != pollId } }
            _changes.tryEmit(Unit)
        }
    }

    /** Сбрасывает кэш в памяти; идущие загрузки свои результаты уже не запишут. */
    private fun clear() {
        // Incremented before the lists are emptied, so loads that are still running see the
        // mismatch and discard their results.
        generation.incrementAndGet()
        lists.value = emptyMap()
        _archived.value = null
    }

    /** Выполняет блок в скоупе репозитория, чтобы операция не зависела от скоупа вызывающего. */
    private suspend fun <T> inAppScope(block: suspend () -> T): T =
        scope.async { block() }.await()

    companion object {
        private const val DISK_ARCHIVED = "polls_archived"

        /** null и пустой familyId дают один ключ. */
        private fun key(familyId: String?): String = familyId.orEmpty()

        // Unlike key, null gives "polls_all" and "" gives "polls_", so these two cases use
        // separate disk entries.
        private fun diskKey(familyId: String?): String = "polls_${familyId ?: "all"}"

        /** Разбирает опросы, пропуская записи, которые не удалось разобрать. */
        private fun List<JsonObject>.parsePolls(): List<Poll> =
            mapNotNull { json -> runCatching { Poll.fromJson(json) }.getOrNull() }

        // Includes only the arguments that are non-null; when both are null the body is {}.
        internal fun voteBody(optionId: String?, customText: String?): JsonObject = buildJsonObject {
            if (optionId != null) put("optionId", optionId)
            if (customText != null) put("customText", customText)
        }

        // Takes the zone as a parameter so that create can supply the system default.
        internal fun createBody(
            question: String,
            options: List<String>,
            votesPublic: Boolean,
            allowCustom: Boolean,
            closesAt: LocalDateTime?,
            familyId: String?,
            zone: ZoneId,
        ): JsonObject = buildJsonObject {
            put("question", question)
            // The option texts are sent as a JSON string array in the order given.
            put("options", JsonArray(options.map { JsonPrimitive(it) }))
            put("votesPublic", votesPublic)
            put("allowCustom", allowCustom)
            // Both closesAt and familyId are left out when null, rather than sent as JSON null.
            if (closesAt != null) put("closesAt", HumanDate.toServerIso(closesAt, zone))
            if (familyId != null) put("familyId", familyId)
        }
    }
}
