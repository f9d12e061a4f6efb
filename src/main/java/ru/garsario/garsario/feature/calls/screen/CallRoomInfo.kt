package ru.garsario.garsario.feature.calls.screen

/** То, что экран берёт из комнаты звонка. */
data class CallRoomInfo(val avatarUrl: String? = null, val peerId: String? = null)
