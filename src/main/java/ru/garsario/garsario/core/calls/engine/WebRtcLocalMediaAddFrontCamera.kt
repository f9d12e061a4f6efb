/*
 * Calls openCameraNow(true) even if a camera is already open; returns false when the media is
 * disposed.
 */
package ru.garsario.garsario.core.calls.engine

suspend fun WebRtcBackend.WebRtcLocalMedia.addFrontCamera(): Boolean = run {
    if (disposed) return@run false
    openCameraNow(true)
}
