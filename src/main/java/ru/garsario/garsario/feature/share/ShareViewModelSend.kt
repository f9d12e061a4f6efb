package ru.garsario.garsario.feature.share

import java.util.concurrent.CancellationException

import ru.garsario.garsario.feature.chats.ui.media.OutgoingMedia

/** Enqueue every prepared message to every target, in order. Stops with a
 * [CancellationException] as soon as the signed-in user is no longer
 * [currentUserId]. */
internal suspend fun ShareViewModel.sendMessages(
    targets: List<String>,
    messages: List<OutgoingMedia>,
    currentUserId: String,
) {
    // Targets are the outer loop, so one chat gets all messages before the next.
    for (target in targets) {
        for (msg in messages) {
            // Checked before every enqueue, so a sign-out or account switch mid-loop stops
            // sending; earlier messages stay queued.
            if (auth.state.value.user?.id != currentUserId) {
                throw CancellationException()
            }
            // No attachments means plain text, and null text becomes an empty body.
            if (msg.attachments.isEmpty()) {
                gateway.enqueueText(
                    chatId = target,
                    text = msg.text.orEmpty(),
                    replyTo = null,
                )
            } else {
                gateway.enqueueMedia(
                    chatId = target,
                    attachments = msg.attachments,
                    text = msg.text,
                    replyTo = null,
                )
            }
        }
    }
}
