package ru.garsario.garsario.feature.calls.screen

/** Локальное состояние экрана звонка: диалоги, шторки и данные участников. */
data class CallScreenUi(
    val focusedId: String? = null,
    val diagramOpen: Boolean = false,
    val showRestored: Boolean = false,
    val audioSheet: Boolean = false,
    val audioNotice: String? = null,
    val moreOpen: Boolean = false,
    val effectsOpen: Boolean = false,
    val participantId: String? = null,
    val peerNotice: PeerNotice? = null,
    val myAvatarUrl: String? = null,
    val myUserId: String? = null,
    val directAvatarUrl: String? = null,
    val directName: String? = null,
    val directUserId: String? = null,
)
