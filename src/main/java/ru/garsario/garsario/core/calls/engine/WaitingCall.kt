/*
 * Waiting call data; callerId defaults to null and receivedAt to 0.
 */
package ru.garsario.garsario.core.calls.engine

data class WaitingCall(
    val roomId: String,
    val callId: String,
    val callerName: String,
    val video: Boolean,
    val callerId: String? = null,
    val receivedAt: Long = 0L,
)
