/*
 * Holds three accessibility flags for glass surfaces and derives whether they should render
 * opaque.
 */
package ru.garsario.garsario.ui

/** Accessibility policy for glass surfaces. */
data class GlassAccessibility089(
    val reduceTransparency: Boolean = false,
    val highContrast: Boolean = false,
    val reduceMotion: Boolean = false,
) {
    /**
     * True when either reduceTransparency or highContrast is set; reduceMotion plays no part in
     * it.
     */
    val opaque: Boolean get() = reduceTransparency || highContrast
}
