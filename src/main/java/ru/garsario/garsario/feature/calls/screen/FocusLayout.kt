/*
 * Holds focus sizes; bannerInset is width plus 20 when count is positive, else 12.
 */
package ru.garsario.garsario.feature.calls.screen

data class FocusLayout(val count: Int, val width: Float, val height: Float) {
    val bannerInset get() = if (count > 0) width + 20f else 12f
}
