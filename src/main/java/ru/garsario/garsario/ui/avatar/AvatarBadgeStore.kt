/*
 * Computes story badge marks and online presence for the avatars on screen, and exposes them as
 * one state flow. Hosts drive it by calling `foreground` and `visible`. While any host is in the
 * foreground, a polling loop fetches stories for up to 128 visible authors every 15 seconds, runs
 * at most four requests at once, and caches each result with an elapsed-realtime stamp. The
 * `state` combine joins auth, seen-state, reported keys, settings, that cache, presence and a
 * ticking clock. Socket block events evict cached authors and restart the loop.
 */
package ru.garsario.garsario.ui.avatar

import android.os.SystemClock
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.core.storage.LocalSettings
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.auth.data.AuthStatus
import ru.garsario.garsario.feature.chats.data.LiveChatPresence
import ru.garsario.garsario.feature.safety.data.ReportedContent
import ru.garsario.garsario.feature.settings.data.AppSettingsRepository
import ru.garsario.garsario.feature.statuses.data.AuthorStoriesSnapshot115
import ru.garsario.garsario.feature.statuses.data.StatusesRepository

@Singleton
class AvatarBadgeStore @Inject constructor(
    private val auth: AuthRepository,
    private val statuses: StatusesRepository,
    private val local: LocalSettings,
    private val settings: AppSettingsRepository,
    private val reported: ReportedContent,
    socket: SocketService,
    presence: LiveChatPresence,
    private val scope: CoroutineScope,
) {
    /**
     * True while at least one host key is registered; it gates presence, the clock, the state and
     * the polling loop.
     */
    private val active = MutableStateFlow(false)
    /**
     * Author ids wanted by visible avatars, as returned by `demand`; the polling loop reads them
     * after a 150 ms debounce.
     */
    private val ids = MutableStateFlow<Set<String>>(emptySet())
    private val demand = AvatarDemand()
    /**
     * Foreground host keys, changed only inside `synchronized(this)` in `foreground`; being a set,
     * registering the same key twice counts once.
     */
    private val hosts = linkedSetOf<Any>()
    /**
     * Cache keyed by author id, where `at` is `SystemClock.elapsedRealtime()` at the time of
     * writing.
     */
    private val authors = MutableStateFlow<Map<String, AuthorSnapshot>>(emptyMap())
    /**
     * Records which owner the polling loop is working for; `state` emits an empty snapshot unless
     * it matches the signed-in owner.
     */
    private val stories = MutableStateFlow(StorySnapshot())
    /**
     * Each increment makes the polling combine emit again, so `collectLatest` cancels the running
     * loop and starts a new one.
     */
    private val refresh = MutableStateFlow(0L)

    private val online = presence.observe(ids, active).stateIn(scope, SharingStarted.Eagerly, emptySet())
    /**
     * While active, emits the current time every 15 s, so TTL expiry is recomputed even when no
     * new data arrives; when inactive, it emits once.
     */
    private val clock = active.flatMapLatest { on ->
        if (on) flow { while (true) { emit(Instant.now()); delay(15_000) } }
        else flowOf(Instant.now())
    }
    /**
     * Owner is non-null only when authenticated; a reported key `status:x` becomes `x` in the
     * hidden set; the TTL is converted to seconds, e.g. 24 hours gives 86400.
     */
    private val inputs = combine(
        auth.state,
        local.statusesSeenState,
        reported.keys,
        settings.state,
    ) { current, seen, reports, preferences ->
        val owner = current.user?.id?.takeIf { current.status == AuthStatus.Authenticated }
        BadgeInputs(owner, seen, reports.filter { it.startsWith("status:") }.map { it.removePrefix("status:") }.toSet(), preferences.statusTtlHours * 3600L)
    }

    internal val state = combine(
        inputs,
        stories,
        authors,
        online,
        combine(active, clock, ::Pair),
    ) { input, owned, fetched, receipts, (on, now) ->
        if (!on || input.owner == null || owned.owner != input.owner) return@combine BadgeSnapshot()
        // Drops entries whose age falls outside 0..65000 ms, e.g. at=1000 with now=70000 gives age
        // 69000, which is dropped; a negative age is dropped too.
        val safe = fetched.filterValues { SystemClock.elapsedRealtime() - it.at in 0..65_000 }
        // Stories without `createdAt` produce no mark input.
        val items = safe.values.flatMap { it.items }.mapNotNull { item ->
            item.createdAt?.let { AvatarStory(item.id, item.author.id, it) }
        }
        // Completeness is read from `fetched` and counts as false when the author has no entry.
        val marks = avatarStoryMarks(
            items,
            input.viewed.first,
            input.viewed.second,
            input.owner,
            input.hidden,
            now,
            input.ttlSeconds,
        ).mapValues { (author, mark) -> avatarCompleteMark(mark, fetched[author]?.complete == true) }
        BadgeSnapshot(input.owner, marks, receipts)
    }.stateIn(scope, SharingStarted.Eagerly, BadgeSnapshot())

    init {
        scope.launch {
            socket.events.collect { event ->
                if (event.name != "user:block-updated") return@collect
                // Reads a non-blank string `userId`; any other payload shape yields null and
                // clears the whole cache.
                val blocked = (event.data as? JsonObject)
                    ?.get("userId")
                    ?.let { it as? JsonPrimitive }
                    ?.content
                    ?.takeIf(String::isNotBlank)
                // Убираем из кэша заблокированного автора, а если id не пришёл — весь кэш.
                authors.update { if (blocked != null) it - blocked else emptyMap() }
                // Restarts polling right away instead of waiting out the current 15 s delay.
                refresh.value += 1
            }
        }
        scope.launch {
            // Local to this coroutine; it detects owner changes so one account's cache is never
            // shown for another.
            var currentOwner: String? = null
            combine(
                auth.state.map { it.user?.id?.takeIf { id -> it.status == AuthStatus.Authenticated } }.distinctUntilChanged(),
                active,
                ids.debounce(150),
                refresh,
            ) { owner, on, visible, _ ->
                Triple(owner, on, visible)
            }.collectLatest { (owner, on, visible) ->
                    if (owner != currentOwner) {
                        authors.value = emptyMap()
                        currentOwner = owner
                    }
                    // Nothing is fetched when signed out or when no host is in the foreground.
                    if (owner == null || !on) return@collectLatest
                    // Set before fetching so that `state` accepts cache entries for this owner.
                    stories.value = StorySnapshot(owner)
                    if (visible.isEmpty()) return@collectLatest
                    while (true) {
                        try {
                            // Fetched again on every pass and shared by all per-author requests in
                            // that pass.
                            val session = statuses.storyOwner114(owner)
                            val now = SystemClock.elapsedRealtime()
                            // Sorted, then capped at 128; authors cached less than 60 s ago are
                            // skipped, so with a 15 s loop each author is refetched about once a
                            // minute.
                            val authorIds = visible.sorted().take(128)
                                .filterNot { author -> authors.value[author]?.takeIf { now - it.at in 0..59_999 } != null }
                            coroutineScope {
                                // Caps concurrent per-author requests at four.
                                val gate = Semaphore(4)
                                authorIds.map { author ->
                                    async {
                                        gate.withPermit {
                                            val snapshot = try {
                                                withTimeout(12_000) { statuses.avatarStoriesByAuthor115(author, session) }
                                            } catch (error: CancellationException) {
                                                // A timeout after 12 s becomes an empty, incomplete
                                                // snapshot; any other cancellation is rethrown so
                                                // that `collectLatest` can cancel cleanly.
                                                if (error !is TimeoutCancellationException) throw error
                                                AuthorStoriesSnapshot115(emptyList(), complete = false)
                                            } catch (error: Exception) { AuthorStoriesSnapshot115(emptyList(), complete = false) }
                                            // Результат мог прийти уже после смены owner или ухода
                                            // из foreground — такие данные в кэш не пишем.
                                            if (auth.state.value.user?.id != owner || !active.value) return@withPermit
                                            // Keeps only items whose author matches the requested
                                            // author and prunes entries 65 s or older.
                                            authors.update { current ->
                                                val safe = snapshot.items.filter { it.author.id == author }
                                                (current + (author to AuthorSnapshot(
                                                    safe,
                                                    SystemClock.elapsedRealtime(),
                                                    snapshot.complete,
                                                ))).filterValues {
                                                    SystemClock.elapsedRealtime() - it.at < 65_000 }
                                            }
                                        }
                                    }
                                }.awaitAll()
                            }
                        } catch (error: CancellationException) { throw error }
                        catch (error: Exception) { authors.value = emptyMap() }
                        // Waits 15 s between passes.
                        delay(15_000)
                    }
            }
        }
    }

    /**
     * Adding the first key or removing the last one flips `active`, which starts or stops every
     * flow gated on it.
     */
    internal fun foreground(key: Any, value: Boolean) = synchronized(this) {
        if (value) hosts += key else hosts -= key
        active.value = hosts.isNotEmpty()
        // Когда ни одного хоста не осталось, сбрасываем снимок историй и кэш авторов.
        if (!active.value) {
            stories.value = StorySnapshot()
            authors.value = emptyMap()
        }
    }

    @Synchronized
    internal fun visible(key: Any, id: String?, visible: Boolean) {
        // Whatever set `demand.set` returns replaces the current ids.
        ids.value = demand.set(key, id, visible)
    }

}
