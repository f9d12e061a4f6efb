package ru.garsario.garsario.feature.chats.data

/** Presentation state of a single optimistic text row. */
data class TextPresentationEntry124(
    val admission: TextAdmission124,
    val committed: Boolean = false,
    val failed: Boolean = false,
    val serverId: String? = null,
    val handedOver: Boolean = false,
    val settled: Boolean = false,
)
