package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Неразрушающие правки одного фото: геометрия, фильтр и оверлеи.
 */
data class PhotoEdits(
    val geometry: EditGeometry = EditGeometry(),
    val filter: PhotoFilter = PhotoFilter.None,
    val overlays: List<Overlay> = emptyList(),
) {
    /**
     * Only all-default edits count as empty, and hasChanges depends on this.
     */
    fun isEmpty(): Boolean = geometry.isIdentity && filter == PhotoFilter.None && overlays.isEmpty()
}
