/*
 * Handles socket events that affect the whole coordinator rather than one session. A cancel for
 * the pending call's room or the incoming handoff's room clears that state, and events for the
 * room of an in-progress caller addition complete or fail it. Events without an object payload are
 * ignored.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import ru.garsario.garsario.core.realtime.SocketEvent

internal class SocketEventCollector(
    private val coordinator: CallSessionCoordinator,
) : FlowCollector<SocketEvent> {
    override suspend fun emit(value: SocketEvent) {
        val data = value.data as? JsonObject ?: return
        val room = coordinator.text(data, "room") ?: coordinator.text(data, "roomId") ?: coordinator.text(data, "chatId")

        if (value.name == "call:cancelled" && room == coordinator.pending?.roomId) {
            val cancelledCallId = coordinator.text(data, "callId")
            // A cancel naming a different callId clears the pending call only if the pending
            // callId equals the room id. A cancel with no callId, or with the pending callId,
            // always clears it.
            if (cancelledCallId != null && cancelledCallId != coordinator.pending?.callId) {
                if (coordinator.pending?.callId == room) {
                    coordinator.cancelPendingWaiting()
                    coordinator.publish()
                }
            } else {
                coordinator.cancelPendingWaiting()
                coordinator.publish()
            }
        }
        if (value.name == "call:cancelled" && room == coordinator._incomingHandoff.value?.roomId) {
            val cancelledCallId = coordinator.text(data, "callId")
            // The handoff is cleared when the cancel has no callId, when its callId equals the
            // room id, or when it matches the handoff's callId.
            if (cancelledCallId != null && cancelledCallId != room) {
                if (cancelledCallId == coordinator._incomingHandoff.value?.callId) coordinator._incomingHandoff.value = null
            } else {
                coordinator._incomingHandoff.value = null
            }
        }
        if (value.name == "call:peer-joined" && room == coordinator.addingRoom) {
            val joinedUserId = coordinator.text(data, "userId")
            // Only a join by the caller being added completes the addition; other joins in that
            // room change nothing.
            if (joinedUserId == coordinator.adding?.callerId) coordinator.completeAddition()
        }
        if (value.name == "call:invite-failed" && room == coordinator.addingRoom && coordinator.adding != null) {
            coordinator.adding = null
            coordinator.addingRoom = null
            coordinator.addTimer?.cancel()
            // The addition state and its timer are cleared before publishing, and a missing reason
            // falls back to a fixed message.
            coordinator.error = coordinator.text(data, "reason") ?: "Не удалось добавить звонящего"
            coordinator.publish()
        }
    }
}
