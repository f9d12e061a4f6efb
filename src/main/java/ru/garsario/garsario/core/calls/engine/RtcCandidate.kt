package ru.garsario.garsario.core.calls.engine

/** ICE-кандидат. */
data class RtcCandidate(
    val candidate: String,
    val sdpMid: String?,
    val sdpMLineIndex: Int?,
)
