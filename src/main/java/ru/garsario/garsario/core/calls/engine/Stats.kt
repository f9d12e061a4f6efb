package ru.garsario.garsario.core.calls.engine

import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.PeerConnection

/** Запрашивает статистику WebRTC как coroutine (колбэк collector-а → список [RtcStat]). */
internal suspend fun awaitStats(pc: PeerConnection): List<RtcStat> =
    suspendCancellableCoroutine { cont -> pc.getStats(StatsCallback(cont)) }
