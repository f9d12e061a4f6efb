/*
 * Opens a camera unless the media is disposed or already has one.
 */
package ru.garsario.garsario.core.calls.engine

suspend fun WebRtcBackend.WebRtcLocalMedia.addCamera(): Boolean {
    if (disposed) return false
    if (camera != null) return true
    return openCameraNow()
}
