package ru.garsario.garsario.core.calls.engine

import org.webrtc.VideoTrack

/**
 * Состояние одного собеседника в звонке.
 */
data class CallPeer(
    val userId: String,
    val name: String? = null,
    val avatarUrl: String? = null,
    val hasVideo: Boolean = false,
    val videoTrack: VideoTrack? = null,
    // Удалённое: замьютился ли собеседник.
    val remoteMuted: Boolean = false,
    // Удалённое: выключил ли камеру.
    val remoteCameraOff: Boolean = false,
    // Собеседник сейчас говорит.
    val speaking: Boolean = false,
    val remoteRecovering: Boolean = false,
    val serverLost: Boolean = false,
    // Собеседник поставил нас на "hold".
    val remoteHold: Boolean = false,
    val everConnected: Boolean = false,
    val connectionState: String = "new",
    val probe: LinkProbe? = null,
    // Уровень удалённого голоса.
    val level: Float = 0f,
    // Собеседник шлёт демонстрацию экрана.
    val screenSharing: Boolean = false,
)
