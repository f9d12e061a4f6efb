package ru.garsario.garsario.core.calls.effects.processing

/**
 * Per-frame analysis result: optional person alpha, face poses, and an optional failure.
 */
data class EffectsAnalysis129(
    val alpha: PersonAlpha129?,
    val faces: List<FacePose129>,
    val failure: Throwable? = null,
)
