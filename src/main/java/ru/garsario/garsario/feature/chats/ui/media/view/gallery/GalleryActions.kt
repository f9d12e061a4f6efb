package ru.garsario.garsario.feature.chats.ui.media.view.gallery

/**
 * Which overflow-menu actions are available for one gallery item.
 */
data class GalleryActions(
    val reply: Boolean,
    val react: Boolean,
    val forward: Boolean,
    val delete: Boolean,
    val showInChat: Boolean,
    val favorite: Boolean,
)
