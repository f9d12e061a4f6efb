package ru.garsario.garsario.core.calls.engine

/**
 * With no readings, loss and RTT stay null, the path Unknown and strained false.
 */
data class LinkProbe(
    val loss: Double? = null,
    val rttMs: Double? = null,
    val path: VoicePath = VoicePath.Unknown,
    /** null = no inbound stream to judge; else true while packets arrive. */
    val voiceArriving: Boolean? = null,
    /** loss is elevated but not catastrophic. */
    val strained: Boolean = false,
)
