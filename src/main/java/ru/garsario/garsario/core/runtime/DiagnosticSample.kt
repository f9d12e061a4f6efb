package ru.garsario.garsario.core.runtime

/** Одно измерение: вид операции, длительность в мс, исход. */
data class DiagnosticSample(
    val kind: String,
    val durationMs: Long,
    val outcome: String,
)
