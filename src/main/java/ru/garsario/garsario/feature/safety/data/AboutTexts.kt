/*
 * Builds the developer credit line, using the built-in name unless another is passed.
 */
package ru.garsario.garsario.feature.safety.data

object AboutTexts {
    const val DEVELOPER = "Alex Example"
    fun developerLine(name: String = DEVELOPER) = "Разработчик: $name"
}
