/*
 * Tracks which chat peers are online by merging REST presence lookups with socket events into a
 * flow of online ids. LiveChatPresence feeds the socket connection state, the signed-in account
 * id, socket events and the API fetch into observePresence, and every subscription shares one
 * PresenceMemory. observePresence builds a demand from four input flows and, through
 * collectLatest, cancels and restarts its inner work whenever that demand changes. Inside, a fetch
 * loop, an event listener and a once-a-second ticker all emit through onlineSet, and the outer
 * distinctUntilChanged drops repeated sets.
 */
package ru.garsario.garsario.feature.chats.data

import android.os.SystemClock
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import ru.garsario.garsario.core.realtime.SocketService
import ru.garsario.garsario.feature.auth.data.AuthRepository
import ru.garsario.garsario.feature.chats.ui.chat.ChatScreenApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.garsario.garsario.core.realtime.SocketEvent

/**
 * Live online-state for a set of chat peers.
 *
 * Combines REST `presence(userId)` lookups with socket events; see
 * [observePresence] for how they are merged.
 */
@Singleton
class LiveChatPresence @Inject internal constructor(
  private val api: ChatScreenApi,
  private val socket: SocketService,
  private val auth: AuthRepository,
) {
  /**
   * Per-userId presence memory, shared by every [observe] subscription of
   * this singleton.
   */
  private val memory = PresenceMemory()

  /**
   * Emits the set of currently-online ids among [ids].
   *
   * Socket connectivity is tracked as a distinct boolean flow, re-read on
   * every connection change; presence is fetched through [ChatScreenApi]
   * and patched from socket events.
   */
  fun observe(ids: Flow<Set<String>>, active: Flow<Boolean>): Flow<Set<String>> {
    // Emitting the current value first gives a subscriber the connectivity state at once; after
    // that, each change event rereads socket.isConnected instead of using the event itself.
    val connected = flow {
      emit(socket.isConnected)
      socket.connectionChanges.collect { emit(socket.isConnected) }
    }.distinctUntilChanged()
    return observePresence(
      ids = ids,
      active = active,
      connected = connected,
      account = auth.state.map { it.user?.id },
      events = socket.events,
      fetch = { userId -> api.presence(userId) },
      now = SystemClock::elapsedRealtime,
      memory = memory,
    )
  }
}

internal fun observePresence(
    ids: Flow<Set<String>>,
    active: Flow<Boolean>,
    connected: Flow<Boolean>,
    account: Flow<String?>,
    events: Flow<SocketEvent>,
    fetch: suspend (String) -> JsonObject?,
    now: () -> Long,
    memory: PresenceMemory = PresenceMemory(),
): Flow<Set<String>> = channelFlow {
    // combine emits nothing until all four flows have emitted once; collectLatest cancels the
    // previous inner scope, including its launched collectors, when a new demand arrives.
    combine(ids, active, connected, account) { people, foreground, socket, accountId ->
        PresenceDemand(people, foreground, socket, accountId)
    }.distinctUntilChanged().collectLatest { demand ->
        if (memory.account != demand.account || !demand.connected) {
            // Stamps are cleared on an account switch or a disconnect, so presence gathered for
            // one account or session is never shown for another.
            memory.stamps.clear()
            memory.account = demand.account
        }

        val people = demand.people
        // Each inactive case emits an empty set and ends the block, so nothing more happens until
        // the demand changes.
        if (!demand.foreground || !demand.connected || demand.account == null || people.isEmpty()) {
            send(emptySet())
        } else coroutineScope {
            val stamps = memory.stamps
            // Stamps that no longer pass current(now()) are pruned before the first emission.
            stamps.entries.removeAll { !it.value.current(now()) }
            // Bumped on every realtime change so that stale fetch results are discarded.
            val versions = mutableMapOf<String, Int>()
            // Because the channel is conflated, several refresh signals sent while a round is
            // fetching collapse into one.
            val refresh = Channel<Unit>(Channel.CONFLATED)
            val limiter = Semaphore(8)
            val invalidated = mutableSetOf<String>()
            // Stamps that survive give an immediate answer before any fetch completes.
            send(onlineSet(people, stamps, now))

            launch {
                events.collect { event ->
                    val userId = ((event.data as? JsonObject)?.get("userId") as? JsonPrimitive)?.content
                    // Example: data {"userId":"u1","online":false} raises versions["u1"] from 0 to
                    // 1, marks u1 invalidated, removes its stamp, emits, and requests a refresh if
                    // u1 is watched.
                    if (event.name == "presence:update" && userId != null) {
                        versions[userId] = (versions[userId] ?: 0) + 1
                        invalidated += userId
                        val online = ((event.data as JsonObject)["online"] as? JsonPrimitive)?.booleanOrNull
                        // online=true keeps the old stamp but still invalidates the id, because
                        // stamps are only written from fetch results.
                        if (online != true) stamps.remove(userId)
                        send(onlineSet(people, stamps, now))
                        if (userId in people) refresh.trySend(Unit)
                    }
                    if (event.name == "user:block-updated") {
                        // Bumping every watched id's version makes all in-flight results stale, so
                        // none of them can restore a cleared stamp.
                        people.forEach { id -> versions[id] = (versions[id] ?: 0) + 1 }
                        stamps.clear()
                        send(emptySet())
                        refresh.trySend(Unit)
                    }
                }
            }
            launch {
                while (true) {
                    // The ticker lets stamps that stop being fresh drop out without any event.
                    delay(1_000)
                    send(onlineSet(people, stamps, now))
                }
            }

            var forced = false
            while (true) {
                // An id is due when forced, invalidated by an event, or lacking a stamp that
                // passes current(now()).
                val due = people.filter { id ->
                    forced || id in invalidated || stamps[id]?.current(now()) != true
                }
                due.map { id ->
                    async {
                        limiter.withPermit {
                            // The version is read before the fetch so the result can be checked
                            // against later events.
                            val version = versions[id] ?: 0
                            val heartbeat = try {
                                // A fetch that times out after 6 seconds or throws gives null, and
                                // a null result removes the stamp.
                                withTimeout(6_000) { fetch(id) }
                            } catch (e: CancellationException) {
                                // Only a fetch timeout counts as "no heartbeat"; real cancellation propagates.
                                if (e !is TimeoutCancellationException) throw e
                                null
                            } catch (e: Exception) {
                                null
                            }
                            Triple(id, version, heartbeat)
                        }
                    }
                }.awaitAll().forEach { (id, version, heartbeat) ->
                    if (version == (versions[id] ?: 0)) {
                        // This branch runs only when no event bumped the id's version during the
                        // fetch; otherwise the id stays invalidated and is fetched again next
                        // round.
                        invalidated -= id
                        if (heartbeat == null) stamps.remove(id) else stamps[id] = PresenceStamp.parse(heartbeat, now())
                    }
                }
                send(onlineSet(people, stamps, now))
                // A refresh signal refetches only what is due; a quiet timeout forces a full refetch.
                forced = withTimeoutOrNull(25_000) {
                    refresh.receive()
                    false
                } ?: true
            }
        }
    }
}.distinctUntilChanged()

/**
 * A person counts as online only with a stamp whose fresh(now()) is true; the linked set keeps the
 * order of people.
 */
private fun onlineSet(people: Set<String>, stamps: Map<String, PresenceStamp>, now: () -> Long): Set<String> =
    people.filterTo(linkedSetOf()) { stamps[it]?.fresh(now()) == true }
