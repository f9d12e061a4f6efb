package ru.garsario.garsario.feature.chats.ui.info

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.realtime.SocketEvent

/** Which socket events the chat info screen reacts to. */
internal object ChatUpdateBus {
    /** `presence:update` of [peer]. */
    fun isPresenceUpdate(event: SocketEvent, peer: String): Boolean =
        event.name == "presence:update" &&
            ((event.data as? JsonObject)?.get("userId") as? JsonPrimitive)?.content == peer

    /** Chat set or membership changed, so common groups may differ. */
    fun isCommonRefresh(event: SocketEvent): Boolean =
        event.name == "chat:updated" || event.name == "chat:member-updated"
}
