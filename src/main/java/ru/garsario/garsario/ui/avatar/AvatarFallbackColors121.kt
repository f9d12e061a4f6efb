/*
 * Holds background and foreground colours as packed 24-bit RGB integers.
 */
package ru.garsario.garsario.ui.avatar

data class AvatarFallbackColors121(val backgroundRgb: Int, val foregroundRgb: Int)
