package ru.garsario.garsario.feature.chats.ui.media.editor

/** Text or an emoji stamped onto the photo. */
data class StickerOverlay(
    override val id: Long,
    val text: String,
    val color: Long,
    val center: NPoint,
    val size: Float,
    val rotation: Float = 0f,
    /** Whether [text] is an emoji rather than plain text. */
    val emoji: Boolean = false,
) : Overlay
