/*
 * Turns the data map of a push, plus its optional notification title and body, into one
 * PushMessage subtype chosen by the "type" key, or into null when nothing can be shown. Call
 * pushes need a roomId. Cancel pushes are always built. Missed-call, message and unknown types
 * need a title or a body. Missing or blank fields fall back to the constants declared here.
 */
package ru.garsario.garsario.core.push

/** Чистый парсер push-payload в [PushMessage]. */
object PushParser {

    const val DEFAULT_CALLER = "Входящий звонок"
    const val DEFAULT_MESSAGE = "Новое сообщение"
    const val DEFAULT_MISSED_TITLE = "Пропущенный звонок"
    const val DEFAULT_MISSED_BODY = "Вам звонили"

    /**
     * Разобрать DATA push'а + необязательный notification (для message/missed_call fallback).
     * @return [PushMessage] (или null, если payload бесполезен).
     */
    fun parse(data: Map<String, String>, title: String?, body: String?): PushMessage? {
        // A missing type becomes "", which matches no case and falls to the else branch.
        val type = data["type"].orEmpty()
        // An empty chatId counts as absent, so it cannot route a message to a chat.
        val chatId = data["chatId"]?.takeIf { it.isNotEmpty() }
        // Only null counts as missing here, so an empty title still counts as content.
        val hasContent = title != null || body != null

        return when (type) {
            "call" -> {
                val roomId = data["roomId"].orEmpty()
                // A call without a roomId gives null and no call message.
                if (roomId.isEmpty()) null else PushMessage.IncomingCall(
                    roomId = roomId,
                    callId = data["callId"].orEmpty(),
                    callerId = data["callerId"]?.takeIf { it.isNotEmpty() },
                    callerName = callerName(data["callerName"]),
                    video = data["video"] == "true",
                    callerAvatarUrl = data["callerAvatarUrl"] ?: data["avatarUrl"],
                )
            }
            "call_cancel" -> PushMessage.CallCancelled(
                roomId = data["roomId"].orEmpty(),
                callId = data["callId"].orEmpty(),
                callerName = data["callerName"]?.takeIf { it.isNotBlank() },
            )
            "missed_call" -> if (hasContent) {
                // Blank text is replaced, so title "  " becomes DEFAULT_MISSED_TITLE.
                PushMessage.MissedCall(
                    chatId = chatId,
                    title = title?.takeIf { it.isNotBlank() } ?: DEFAULT_MISSED_TITLE,
                    body = body?.takeIf { it.isNotBlank() } ?: DEFAULT_MISSED_BODY,
                    avatarUrl = data["callerAvatarUrl"] ?: data["avatarUrl"],
                )
            } else null
            "message" -> if (!hasContent) null else {
                if (chatId != null) {
                    // Only null text falls back to DEFAULT_MESSAGE; an empty or blank string is
                    // kept as it is.
                    PushMessage.ChatMessage(
                        chatId = chatId,
                        title = title ?: DEFAULT_MESSAGE,
                        body = body ?: DEFAULT_MESSAGE,
                        senderId = data["senderId"],
                        senderName = data["senderName"],
                        senderAvatarUrl = data["senderAvatarUrl"] ?: data["avatarUrl"],
                        chatAvatarUrl = data["chatAvatarUrl"],
                        messageId = pushTargetId076(data["messageId"]),
                    )
                } else {
                    // без chatId — fall back на обычный нотиф
                    PushMessage.Other(type, null, title ?: "", body ?: "", data["avatarUrl"])
                }
            }
            else -> if (hasContent) {
                // An unknown type with a title or body is still shown, keeping its chatId.
                PushMessage.Other(type, chatId, title ?: "", body ?: "", data["avatarUrl"])
            } else null
        }
    }

    /** Безопасное имя для экрана/нотификации звонка: непустое, подрезанное, иначе дефолт. */
    fun callerName(raw: String?): String = raw?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_CALLER
}
