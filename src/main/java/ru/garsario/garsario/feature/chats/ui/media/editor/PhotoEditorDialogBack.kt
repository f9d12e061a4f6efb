/*
 * Packages the editor dialog's back handler as a callable object: it holds the session, the close
 * callback and four UI states, and each invoke passes them all to photoEditorDialogBack.
 */
package ru.garsario.garsario.feature.chats.ui.media.editor

import androidx.compose.runtime.MutableState

internal class PhotoEditorDialogBack(private val session: PhotoEditorSession, private val onClose: () -> Unit, private val tool: MutableState<Tool>, private val textDraft: MutableState<StickerOverlay?>, private val filtersOpen: MutableState<Boolean>, private val askDiscard: MutableState<Boolean>) {
    operator fun invoke() = photoEditorDialogBack(this.session, this.onClose, this.tool, this.textDraft, this.filtersOpen, this.askDiscard)
}
