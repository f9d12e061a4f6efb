/*
 * Two mutable flags, active starting true and delivered starting false. Nothing here changes them.
 */
package ru.garsario.garsario.feature.chats.ui.media.attach

internal class CameraLifetime {
    var active: Boolean = true
    var delivered: Boolean = false
}
