package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.SdpObserver

/** Запускает создание SDP через [SdpObserver]-колбэк WebRTC как coroutine. */
internal suspend fun createSdp(start: (SdpObserver) -> Unit): String =
    suspendCancellableCoroutine { cont -> start(CreateSdpObserver(cont)) }
