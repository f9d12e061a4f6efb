package ru.garsario.garsario.feature.calls.incoming

/** Модель входящего вызова. [key] — callId, с фолбэком на roomId, если callId пуст. */
data class IncomingCall(
    val roomId: String,
    val callId: String,
    val callerName: String,
    val video: Boolean,
    val receivedAt: Long,
    /** Id звонящего. */
    val callerId: String? = null,
    /** Адрес аватара звонящего. */
    val callerAvatarUrl: String? = null,
) {
    /**
     * Example: callId "" with roomId "r1" gives key "r1", and hasSession is then false.
     */
    val key: String get() = callId.ifEmpty { roomId }

    /** Есть настоящий call-id (а не фолбэк=roomId). */
    val hasSession: Boolean get() = callId.isNotEmpty() && callId != roomId
}
