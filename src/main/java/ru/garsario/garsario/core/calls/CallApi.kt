package ru.garsario.garsario.core.calls

import kotlinx.coroutines.flow.StateFlow

/**
 * Контракт звонков для остального приложения: сводка состояния, исходящие вызовы
 * и обработка входящих.
 */
interface CallApi {
    /**
     * isActive reads summary.value, so it is a snapshot and is not observed.
     */
    val summary: StateFlow<CallSummary>

    /**
     * Передача входящего вызова экрану. По умолчанию — поток без передачи (`null`).
     */
    val incomingHandoff: StateFlow<IncomingCallHandoff?>
        get() = noIncomingHandoff

    fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean)

    /**
     * Вызов с приглашением [inviteUserIds]. По умолчанию не поддерживается.
     */
    fun startCall(chatId: String, title: String, video: Boolean, direct: Boolean, inviteUserIds: List<String>) {
        // Any implementation that does not override this rejects every call made with invitees.
        throw UnsupportedOperationException("Адресный групповой звонок недоступен")
    }

    /** Есть ли активный вызов — по [summary]. */
    val isActive: Boolean get() = summary.value.active

    fun invite(userIds: List<String>)
    fun hangUp()

    /**
     * Принимает входящий вызов в комнате [roomId].
     */
    fun acceptIncoming(roomId: String, callerName: String, video: Boolean, direct: Boolean?)

    fun declineIncoming(roomId: String)

    /** Отклоняет входящий вызов; по умолчанию [callId] не используется. */
    fun declineIncoming(roomId: String, callId: String) {
        // The default drops callId, so two calls in the same room are not told apart unless an
        // implementation overrides it.
        declineIncoming(roomId)
    }

    /**
     * Снимает ожидающий входящий вызов. По умолчанию ничего не делает.
     */
    fun cancelWaitingIncoming(roomId: String, callId: String) {
    }

    /**
     * Идёт ли сейчас приём входящего вызова [callId]. По умолчанию — нет.
     */
    fun isAcceptingIncoming(roomId: String, callId: String): Boolean = false

    /** Есть ли неотвеченный входящий вызов [callId]. По умолчанию — да. */
    fun hasUnansweredIncoming(roomId: String, callId: String): Boolean = true

    fun missIncoming(roomId: String)

    /** Помечает входящий вызов пропущенным; по умолчанию [callId] не используется. */
    fun missIncoming(roomId: String, callId: String) {
        // callId is dropped here as well, and every call in the room is reported through the
        // roomId-only overload.
        missIncoming(roomId)
    }

    /**
     * Показывает второй входящий вызов, пока идёт текущий.
     */
    fun offerWaitingCall(roomId: String, callId: String?, callerName: String, video: Boolean)

    /** То же с [callerId]; по умолчанию он не используется. */
    fun offerWaitingCall(roomId: String, callId: String?, callerName: String, video: Boolean, callerId: String?) {
        offerWaitingCall(roomId, callId, callerName, video)
    }

    fun offerWaitingCall(
        roomId: String,
        callId: String?,
        callerName: String,
        video: Boolean,
        callerId: String?,
        receivedAt: Long,
    ) {
        // The named arguments pick the five-parameter overload, which by default also drops
        // callerId, and receivedAt is dropped here.
        offerWaitingCall(
            roomId = roomId,
            callId = callId,
            callerName = callerName,
            video = video,
            callerId = callerId,
        )
    }

    /** То же, а затем сообщает [onOffered], был ли вызов предложен. */
    fun offerWaitingCall(
        roomId: String,
        callId: String?,
        callerName: String,
        video: Boolean,
        callerId: String?,
        receivedAt: Long,
        onOffered: (Boolean) -> Unit,
    ) {
        offerWaitingCall(roomId, callId, callerName, video, callerId, receivedAt)
        // The default always reports true, even when the overload it calls does nothing with the
        // offer.
        onOffered(true)
    }

    /** Открывает экран текущего вызова. */
    fun openCallScreen()
}
