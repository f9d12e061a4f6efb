package ru.garsario.garsario.feature.chats.ui.list

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import ru.garsario.garsario.core.api.ApiErrors
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * Owns the API call + cache update + reconcile-or-rollback for one
 * channel row action (pin / mute / leave and their reverses).
 */
private suspend fun ChatsListViewModel.runChannelAction(
  action: ChannelAction,
  id: String,
  me: String,
  row: ChatSummary,
  /** The already-optimistically updated row, used to derive the wire body. */
  changed: ChatSummary,
) {
  try {
    val body =
      when (action) {
        // The body carries the target value from the updated row, e.g. Unpin sends pinned=false.
        ChannelAction.Pin,
        ChannelAction.Unpin ->
          buildJsonObject { put("pinned", JsonPrimitive(changed.pinned)) }
        ChannelAction.Mute,
        ChannelAction.Unmute ->
          buildJsonObject { put("muted", JsonPrimitive(changed.muted)) }
        ChannelAction.Leave -> buildJsonObject {}
      }
    when (action) {
      ChannelAction.Pin,
      ChannelAction.Unpin -> channelApi.pin(id, body)
      ChannelAction.Mute,
      ChannelAction.Unmute -> channelApi.mute(id, body)
      ChannelAction.Leave -> channelApi.unsubscribe(id)
    }
    // Reconcile after success: drop the channel from the local list on leave.
    // Skip if the signed-in user changed meanwhile.
    if (auth.state.value.user?.id == me) {
      if (action == ChannelAction.Leave) {
        discovery.update { it.copy(mine = it.mine.filterNot { c -> c.id == row.id }) }
      }
      // Keep the cached roster of the user's channels consistent too.
      val cached = disk.read("channels_mine") as? JsonArray
      // Non-object entries are dropped, and a missing or non-array cache is written back as an
      // empty array.
      val newMine =
        (cached ?: emptyList())
          .filterIsInstance<JsonObject>()
          .mapNotNull { obj ->
            if ((obj["id"] as? JsonPrimitive)?.content != id) return@mapNotNull obj
            // Leaving drops the channel out of the roster; otherwise carry the
            // flipped local flags forward.
            if (action == ChannelAction.Leave) null
            else
              JsonObject(
                obj +
                  mapOf(
                    "pinned" to JsonPrimitive(changed.pinned),
                    "muted" to JsonPrimitive(changed.muted),
                  )
              )
          }
      disk.write("channels_mine", JsonArray(newMine))
    }
  } catch (e: CancellationException) {
    // Let coroutine cancellation propagate; otherwise the generic catch below would roll back and
    // report it as an API failure.
    throw e
  } catch (e: Exception) {
    // Roll back the optimistic change and surface the backend's message.
    if (auth.state.value.user?.id == me) {
      // Restore the row as it was before the optimistic change, matched by id.
      discovery.update { d -> d.copy(mine = d.mine.map { if (it.id == row.id) row else it }) }
      _messages.trySend(ApiErrors.message(e))
    }
  } finally {
    // Runs on success, failure and cancellation, so the row never stays marked in flight.
    channelActionsInFlight.remove(row.id)
    // Refresh after every outcome, but only while some user is signed in.
    if (auth.state.value.user?.id != null) refreshDirectory()
  }
}
