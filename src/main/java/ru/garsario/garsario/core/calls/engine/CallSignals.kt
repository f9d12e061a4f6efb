/*
 * Builds the JSON payloads the call engine sends over signaling and parses inbound invite lists
 * and ICE candidates. Room-level messages (join, decline, invite, moderate) are top-level
 * payloads, while peer messages (offer, answer, candidate, media, hold, netstate, need-offer)
 * carry a "type" and are meant to be nested by signal under "data" with a target id. Parsing uses
 * the str/int extensions, so a number sent as a JSON string reads as null. The object keeps no
 * state.
 */
package ru.garsario.garsario.core.calls.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Построение исходящих и разбор входящих JSON-сигналов звонка.
 */
object CallSignals {
    /**
     * conferenceControls is always sent as the number 1, whatever the arguments.
     */
    fun join(room: String, name: String?, video: Boolean, initiator: Boolean) = buildJsonObject {
        put("room", room); put("name", name); put("video", video)
        put("initiator", initiator)
        put("conferenceControls", 1)
    }
    /**
     * A null room is written as JSON null rather than omitted.
     */
    fun room(room: String?) = buildJsonObject { put("room", room) }
    fun moderate(room: String, callId: String, userId: String, action: String) = buildJsonObject {
        put("room", room); put("callId", callId); put("userId", userId); put("action", action)
    }
    /**
     * reason is added only when byHand is true, and callId is left out entirely when null.
     */
    fun decline(room: String, byHand: Boolean, callId: String? = null) = buildJsonObject {
        put("room", room)
        if (byHand) put("reason", "declined")
        callId?.let { put("callId", it) }
    }
    fun invite(room: String, userIds: List<String>, name: String, video: Boolean) = buildJsonObject {
        put("room", room)
        putJsonArray("userIds") { userIds.forEach { add(JsonPrimitive(it)) } }
        put("name", name); put("video", video)
    }

    fun signal(room: String?, to: String, data: JsonObject) = buildJsonObject {
        put("room", room); put("to", to); put("data", data)
    }
    fun offer(sdp: String) = buildJsonObject { put("type", "offer"); put("sdp", sdp) }
    fun answer(sdp: String) = buildJsonObject { put("type", "answer"); put("sdp", sdp) }
    fun candidate(c: RtcCandidate) = buildJsonObject {
        put("type", "candidate")
        putJsonObject("candidate") {
            put("candidate", c.candidate)
            put("sdpMid", c.sdpMid)
            put("sdpMLineIndex", c.sdpMLineIndex)
        }
    }
    /**
     * screenSharing appears only when true; false is signalled by the key's absence.
     */
    fun media(muted: Boolean, camOff: Boolean, screenSharing: Boolean = false) = buildJsonObject {
        put("type", "media"); put("muted", muted); put("camOff", camOff)
        if (screenSharing) put("screenSharing", true)
    }
    fun netState(recovering: Boolean) = buildJsonObject {
        put("type", "netstate"); put("state", if (recovering) "recovering" else "ok")
    }
    fun hold(on: Boolean) = buildJsonObject { put("type", "hold"); put("on", on) }
    fun needOffer() = buildJsonObject { put("type", "need-offer"); put("ice", true) }

    /**
     * A candidate with no string "candidate" field yields null; sdpMid and sdpMLineIndex may each
     * be null on their own.
     */
    fun parseCandidate(c: JsonObject?): RtcCandidate? {
        if (c == null) return null
        val candidate = c.str("candidate") ?: return null
        return RtcCandidate(candidate, c.str("sdpMid"), c.int("sdpMLineIndex"))
    }

    /**
     * Invited peers from a JSON array. Non-objects and entries without a userId are skipped;
     * remainingMs is clamped to 0..45 s, and a non-positive inviteRevision becomes null.
     */
    fun invitedFrom(raw: JsonElement?): List<InvitedPeer> {
        val arr = raw as? JsonArray ?: return emptyList()
        return arr.mapNotNull { item ->
            val r = item as? JsonObject ?: return@mapNotNull null
            val id = r.str("userId")?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
            // Missing or blank names, e.g. "  ", become "Участник".
            val name = (r.str("name")?.trim()).takeUnless { it.isNullOrEmpty() } ?: "Участник"
            // Example: remainingMs 60000 becomes 45000, -5 becomes 0, and a missing or string
            // value defaults to 45000.
            val remaining = r.int("remainingMs")?.toLong()?.coerceIn(0L, 45_000L) ?: 45_000L
            // Example: 0 or -1 become null, while 3 stays 3.
            val revision = r.int("inviteRevision")?.toLong()?.takeIf { it > 0L }
            InvitedPeer(id, name, r.str("avatarUrl"), waitMs = remaining, inviteRevision = revision)
        }
    }
}
