package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Pure parsing and payload building for chat socket events. */
object ChatSocketEvents {
    const val CALL_CANCELLED = "call:cancelled"
    const val CALL_ONGOING = "call:ongoing"
    const val READ = "chat:read"
    const val TYPING = "chat:typing"

    const val TYPING_THROTTLE_MS = 2_000L
    const val TYPING_CLEAR_MS = 5_000L

    /** `{chatId, userId, typing}` from someone else; `typing` counts as true unless it is false. null ⇒ ignore. */
    fun typing(data: JsonElement?, chatId: String, myId: String?): TypingSignal? {
        val obj = data as? JsonObject ?: return null
        if (text(obj, "chatId") != chatId) return null
        val who = text(obj, "userId")
        // A signal with no userId is kept (userId becomes empty), and a null myId never filters
        // anything out.
        if (who != null && who == myId) return null
        // A missing, null or non-boolean `typing` counts as true; only an explicit false stops the
        // signal.
        val isTyping = (obj["typing"] as? JsonPrimitive)?.booleanOrNull != false
        return TypingSignal(
            typing = isTyping,
            // Optional; empty when absent.
            name = text(obj, "name")?.trim().orEmpty(),
            userId = who.orEmpty(),
        )
    }

    /** A `chat:read` for this room from someone other than me. */
    fun isForeignRead(data: JsonElement?, chatId: String, myId: String?): Boolean {
        val obj = data as? JsonObject ?: return false
        if (text(obj, "chatId") != chatId) return false
        // A read with no userId is ignored, while a null myId makes every sender foreign.
        val who = text(obj, "userId") ?: return false
        return who != myId
    }

    /**
     * `call:ongoing {chatId,[video]}` — someone in this room is in a call. Returns whether the call
     * carries video: true only for `video==true`, false otherwise (including when `video` is missing).
     * null ⇒ not this room.
     */
    fun ongoingCallVideo(data: JsonElement?, chatId: String): Boolean? {
        val obj = data as? JsonObject ?: return null
        if (text(obj, "chatId") != chatId) return null
        return (obj["video"] as? JsonPrimitive)?.booleanOrNull == true
    }

    /** True iff the call that just ended belongs to this room, matched by `chatId` or `roomId`. */
    fun isCallFinished(data: JsonElement?, chatId: String): Boolean {
        val obj = data as? JsonObject ?: return false
        return text(obj, "chatId") == chatId || text(obj, "roomId") == chatId
    }

    /**
     * Label for a list of typists. Direct ⇒ bare "печатает…". Otherwise "Имя и Имя печатают…" /
     * "Имя и ещё N печатают…", falling back to the bare plural if fewer than two names are usable.
     * Null ⇒ nobody.
     */
    fun typingLabel(signals: List<TypingSignal>, direct: Boolean): String? = when {
        signals.isEmpty() -> null
        signals.size == 1 -> typingLabel(signals.first(), direct)
        // A direct chat keeps the singular form even with several signals.
        direct -> "печатает…"
        else -> {
            // The count uses all signals, named or not. With signals named "A", "", "B", the label
            // is "A и ещё 2 печатают…".
            val names = signals.map { it.name }.filter { it.isNotEmpty() }
            if (names.size < 2) "печатают…"
            else if (signals.size == 2) "${names[0]} и ${names[1]} печатают…"
            else "${names[0]} и ещё ${signals.size - 1} печатают…"
        }
    }

    // Single typist — "Имя печатает…" outside direct chats when a name is known, else "печатает…".
    fun typingLabel(signal: TypingSignal, direct: Boolean): String =
        if (!direct && signal.name.isNotEmpty()) "${signal.name} печатает…" else "печатает…"

    /** Client → server: `{chatId, name, typing:true}`. */
    fun typingPayload(chatId: String, myName: String) =
        buildJsonObject { put("chatId", chatId); put("name", myName); put("typing", true) }

    /** Client → server: the author stopped typing in this room (`typing:false`). */
    fun stopTypingPayload(chatId: String) =
        buildJsonObject { put("chatId", chatId); put("typing", false) }

    /**
     * JsonNull is itself a JsonPrimitive whose content is the text "null", so it is filtered out
     * to count as absent. Numbers and booleans still yield their literal text, so a numeric chatId
     * 42 matches "42".
     */
    private fun text(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
}
