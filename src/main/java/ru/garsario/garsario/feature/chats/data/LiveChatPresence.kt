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

/**
 * Live online-state for a set of chat peers.
 *
 * Combines REST `presence(userId)` lookups with socket events; see
 * [observePresence] for how they are merged.
 */
@Singleton
class LiveChatPresence @Inject constructor(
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
    val connected = flow {
      // The current state is emitted before listening so a subscriber gets a value without waiting
      // for the first connection change.
      emit(socket.isConnected())
      // State is re-read on each change rather than taken from the event; repeated equal values
      // are dropped by distinctUntilChanged.
      socket.connectionChanges.collect { emit(socket.isConnected()) }
    }.distinctUntilChanged()
    // elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock changes do not
    // skew presence timing.
    return observePresence(
      ids = ids,
      active = active,
      connected = connected,
      myUserId = auth.state.map { it.user?.id },
      presenceEvents = socket.events,
      fetchPresence = { userId -> api.presence(userId) },
      now = SystemClock::elapsedRealtime,
      memory = memory,
    )
  }
}
