package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.SdpObserver

/** Запускает применение SDP через [SdpObserver]-колбэк WebRTC как coroutine. */
internal suspend fun setSdp(start: (SdpObserver) -> Unit) {
    // Suspends until onSetSuccess or onSetFailure resumes it; create callbacks are ignored.
    suspendCancellableCoroutine<Unit> { cont -> start(SetSdpObserver(cont)) }
}
