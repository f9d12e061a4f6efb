package ru.garsario.garsario.core.calls.mic

/** One read of [MicSystem] — the raw system fields a [MicState] is derived from. */
data class MicSnapshot(
    val recording: Boolean,
    val silenced: Boolean,
    val audioMode: Int,
)
