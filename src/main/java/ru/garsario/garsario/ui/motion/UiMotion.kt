package ru.garsario.garsario.ui.motion

object UiMotion {
    const val PRESSED_SCALE = 1.035f
    const val PRESS_MS = 110
    const val ELEMENT_MS = 200
    const val COLOR_MS = 200
    const val NAVIGATION_MS = 240
    const val CONTENT_MS = 160

    /**
     * Zero when motion is disabled, so animations finish at once instead of running.
     */
    fun duration(enabled: Boolean, milliseconds: Int): Int =
        if (enabled) milliseconds else 0

    fun pressScale(pressed: Boolean, enabled: Boolean, motion: Boolean): Float =
        if (pressed && enabled && motion) PRESSED_SCALE else 1f
}
