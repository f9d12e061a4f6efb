package ru.garsario.garsario.core.calls.effects.processing

/**
 * Frame width, height and rotation kept together as one value.
 */
internal data class EffectGeometry129(
    val width: Int,
    val height: Int,
    val rotation: Int,
)
