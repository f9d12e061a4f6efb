package ru.garsario.garsario.core.calls.engine

/** Приостановленный звонок. */
data class HeldCall(
    val roomId: String,
    val title: String?,
    val video: Boolean,
)
