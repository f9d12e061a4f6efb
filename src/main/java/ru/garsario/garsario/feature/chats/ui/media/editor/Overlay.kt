package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Аннотация поверх фото.
 */
sealed interface Overlay {
    /**
     * Sealed, so every kind shares this package and module and supplies id.
     */
    val id: Long
}
