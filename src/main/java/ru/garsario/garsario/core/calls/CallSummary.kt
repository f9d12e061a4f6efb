package ru.garsario.garsario.core.calls

/**
 * Compact summary of the current call state.
 */
data class CallSummary(
    val active: Boolean = false,
    val roomId: String? = null,
    val title: String? = null,
    val video: Boolean = false,
    val direct: Boolean = false,
    val screenOpen: Boolean = false,
    val onHold: Boolean = false,
)
