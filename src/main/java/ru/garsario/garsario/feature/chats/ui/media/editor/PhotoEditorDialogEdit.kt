/*
 * Applies a PhotoEdits transform to the bound photo through the session, looked up by the photo's
 * id.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

/** Изменение правок фото (геометрия/фильтр/оверлеи). */
internal class PhotoEditorDialogEdit(private val session: PhotoEditorSession, private val photo: EditorPhoto?) {
    operator fun invoke(transform: (PhotoEdits) -> PhotoEdits) {
        // With no photo bound, the edit is dropped without any effect.
        val p = photo ?: return
        session.edit(p.id, transform)
    }
}
