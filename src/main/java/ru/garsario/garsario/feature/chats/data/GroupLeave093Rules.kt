package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.garsario.garsario.core.api.ApiErrors

/**
 * Pure logic for leaving a group: the eligibility predicate, validation of the leave
 * ack (`{ok:true,left:true,chatId}`, echoing the intended chatId), and mapping of
 * leave errors to Russian user-facing messages.
 */
public object GroupLeave093Rules {
    /**
     * An ordinary group: type "group", no system key, no family id, and present in
     * the chat list.
     */
    public fun eligible(type: String, systemKey: String?, familyId: String?, inChatList: Boolean): Boolean =
        type == "group" &&
            systemKey.isNullOrEmpty() &&
            familyId.isNullOrEmpty() &&
            inChatList

    /**
     * Only a JSON literal true passes. The string "true", a missing key or a non-primitive all
     * fail.
     */
    private fun JsonObject.trueBoolean(key: String): Boolean =
        (this[key] as? JsonPrimitive)?.let { it.isString.not() && it.booleanOrNull == true } == true

    /**
     * A blank chatId is never acknowledged. The reply's chatId must be a JSON string equal to it,
     * so a numeric 5 does not match "5".
     */
    public fun acknowledged(chatId: String, reply: JsonObject): Boolean {
        val ackedId = reply["chatId"] as? JsonPrimitive
        return chatId.isNotBlank() &&
            reply.trueBoolean("ok") &&
            reply.trueBoolean("left") &&
            ackedId?.isString == true &&
            ackedId.content == chatId
    }

    /** Maps a group-leave failure to a user-facing Russian message. */
    public fun errorMessage(error: Throwable): String {
        // Checked first, so a bad ack never reaches the server error-code mapping.
        if (error is GroupLeaveAckException093) {
            return "Сервер не подтвердил выход. Группа остаётся в списке."
        }
        val body = ApiErrors.message(
            error,
            "Не удалось выйти из группы. Проверьте подключение и попробуйте ещё раз.",
        )
        // Known server codes get fixed text. Anything else is returned as is unless the status is
        // 404.
        return when (body) {
            "group_membership_required" -> "Вы больше не состоите в этой группе или доступ к ней недоступен."
            "group_last_admin_required" -> "Вы не можете выйти: в группе должен остаться действующий владелец или администратор."
            "group_owner_transfer_required" -> "Владелец пока не может выйти из группы. Сначала необходимо передать владение."
            "ordinary_group_required" -> "Из этой группы нельзя выйти через этот экран."
            "active_session_required" -> "Сессия недоступна. Откройте группу заново и повторите попытку."
            else -> when (ApiErrors.status(error)) {
                404 -> "Выход из группы пока недоступен на сервере. Попробуйте позже."
                else -> body
            }
        }
    }
}
