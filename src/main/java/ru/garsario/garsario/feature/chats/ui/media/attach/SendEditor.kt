package ru.garsario.garsario.feature.chats.ui.media.attach

import java.util.concurrent.CancellationException

import ru.garsario.garsario.feature.chats.ui.media.MediaTexts
import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia
import ru.garsario.garsario.feature.chats.ui.media.editor.CaptionPlan
import ru.garsario.garsario.feature.chats.ui.media.editor.EditorPhoto
import ru.garsario.garsario.feature.chats.ui.media.editor.PhotoQuality
import ru.garsario.garsario.feature.chats.data.Attachment

/**
 * Отправка фото из редактора: каждое фото готовится последовательно, подписи
 * раскладываются по сообщениям через [CaptionPlan]. Неудачные фото считаются и
 * дают одно сообщение об ошибке. Временные файлы фото сбрасываются в любом случае.
 */
internal suspend fun AttachViewModel.sendEditor(photos: List<EditorPhoto>, quality: PhotoQuality) {
    try {
        val prepared = ArrayList<Pair<Attachment, String?>>()
        var failed = 0
        for (ep in photos) {
            // Cancellation is rethrown and ends the loop, while the finally block still drops the
            // photos.
            val p = try { prepareEdited(ep, quality) } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                null
            }
            // A failed photo does not stop the batch. For example, with 5 photos and 2 failures, 3
            // are sent and one error is shown.
            if (p != null) prepared.add(p to ep.caption) else failed++
        }
        val chunks = CaptionPlan.plan(prepared)
        val items = ArrayList<OutgoingMedia>(chunks.size)
        for (ch in chunks) items.add(OutgoingMedia(ch.items, ch.text))
        // When every photo fails, no Send event is emitted.
        if (items.isNotEmpty()) emit(AttachEvent.Send(items))
        if (failed > 0) snack(MediaTexts.error("не удалось подготовить фото"))
    } finally {
        // This runs on success, on errors and on cancellation.
        dropOwned(photos)
    }
}
