package ru.garsario.garsario.core.calls.effects.processing

/** Оценка уверенности пикселя выделенного силуэта. */
data class PersonAlpha129(
    val values: FloatArray,
    val width: Int,
    val height: Int
)
