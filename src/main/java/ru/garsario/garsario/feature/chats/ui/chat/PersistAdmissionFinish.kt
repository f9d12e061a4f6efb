package ru.garsario.garsario.feature.chats.ui.chat

import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.flow.update
import ru.garsario.garsario.feature.chats.data.TextAdmission124
import ru.garsario.garsario.feature.chats.data.TextSendPresentation124

/**
 * Handles an admitted send that could not be saved: restores the original draft when the composer
 * is still untouched, otherwise keeps the echo row marked as failed.
 */
internal fun ChatViewModel.persistAdmissionFinish(
    request: TextAdmission124, echo: TextSendPresentation124, durable: Boolean?, originalDraft: TextFieldValue,
) {
    // A request that is no longer current only drops its echo row, with no snackbar.
    if (!request.isCurrent()) {
        echo.forget(request.message.id)
        return
    }

    // The draft comes back only for text-only sends, when durable is exactly false and nothing new
    // was typed or set.
    if (request.message.attachments.isEmpty() && durable == false && !cleared124 &&
        input.text.isBlank() && core.value.editing == null && core.value.replyTo == null) {
        input = originalDraft
        core.update { it.copy(replyTo = request.reply) }
        echo.forget(request.message.id)
    } else {
        // Keep the row so the message can be sent again.
        echo.failed(request.message.id)
    }
    // Shown in both branches unless cleared124 is set.
    if (!cleared124) snack("Не удалось сохранить сообщение. Оно оставлено для повторной отправки.")
}
