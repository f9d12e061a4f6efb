/*
 * Holds a point (x, y) together with two offsets, dx and dy.
 */
package ru.garsario.garsario.feature.devices.scan

internal data class Corner(
    val x: Float,
    val y: Float,
    val dx: Float,
    val dy: Float,
)
