package ru.garsario.garsario.core.calls

/** Details of an incoming call handed off for display. */
data class IncomingCallHandoff(
    val roomId: String,
    val callId: String,
    val callerName: String,
    val video: Boolean,
    val receivedAt: Long,
    val callerId: String?,
)
