/*
 * Exposes the chat media composables as thin public entry points that forward to implementation
 * composables. All three attachment entry points run through one private host. The host gets an
 * AttachViewModel from Hilt and wraps AttachButtonImpl in ContactAttachmentAction103, wiring
 * contact confirmation to the view model. The recipient-less AttachButton adapts each outgoing
 * media item into its own list of attachments. The voice recording composables work from one
 * VoiceRecorderState, which comes from rememberVoiceRecorder and is then passed to both the button
 * and the bar.
 */
package ru.garsario.garsario.feature.chats.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.attach.AttachButtonImpl
import ru.garsario.garsario.feature.chats.ui.media.attach.AttachViewModel
import ru.garsario.garsario.feature.chats.ui.media.attach.ContactAttachmentAction103
import ru.garsario.garsario.feature.chats.ui.media.emoji.EmojiPanelImpl
import ru.garsario.garsario.feature.chats.ui.media.view.MessageAttachmentsImpl
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceRecordButtonImpl
import ru.garsario.garsario.feature.chats.ui.media.voice.VoiceRecordingBarImpl
import ru.garsario.garsario.feature.chats.ui.media.voice.rememberVoiceRecorderImpl

/**
 * Кнопка вложений без получателя: каждое отправляемое медиа раскладывается
 * на его вложения и передаётся в [onReady].
 */
@Composable
fun AttachButton(enabled: Boolean, onReady: (List<Attachment>) -> Unit, modifier: Modifier = Modifier) {
    // Keyed on onReady, so the adapter is rebuilt only when that callback changes. Sending two
    // media items calls onReady twice, once with each item's attachments. An empty list calls it
    // zero times.
    val onSend = remember(onReady) {
        { list: List<OutgoingMedia> ->
            list.forEach { onReady(it.attachments) }
        }
    }
    // The adapter is passed as onSend, so the host and button never call onReady directly.
    AttachmentHost103(enabled = enabled, recipient = null, onSend = onSend, modifier = modifier)
}

/**
 * Кнопка вложений, которая сама ведёт полный флоу (пикер -> галерея/файл/контакт)
 * и отдаёт готовые медиа в [onSend].
 */
@Composable
fun AttachButton(
    enabled: Boolean,
    recipient: String?,
    onSend: (List<OutgoingMedia>) -> Unit,
    modifier: Modifier = Modifier,
) = AttachmentHost103(enabled = enabled, recipient = recipient, onSend = onSend, modifier = modifier)

/**
 * Тот же флоу вложений, но вместо стандартной кнопки рисуется [content].
 */
@Composable
fun ChatAttachmentComposer(
    recipient: String?,
    onSend: (List<OutgoingMedia>) -> Unit,
    content: @Composable (() -> Unit, () -> Unit, Boolean) -> Unit,
) = AttachmentHost103(enabled = true, recipient = recipient, onSend = onSend, modifier = Modifier, content = content)

/**
 * Общий хост флоу вложений: держит собственный [AttachViewModel] и оборачивает
 * кнопку в [ContactAttachmentAction103], чтобы выбор контакта подтверждался через него.
 */
@Composable
private fun AttachmentHost103(
    enabled: Boolean,
    recipient: String?,
    onSend: (List<OutgoingMedia>) -> Unit,
    modifier: Modifier,
    content: (@Composable (() -> Unit, () -> Unit, Boolean) -> Unit)? = null,
) {
    // Without a key, hiltViewModel returns the same instance for every host under the same
    // ViewModelStoreOwner.
    val vm: AttachViewModel = hiltViewModel()
    // The wrapper receives the bound onContactConfirmed and gives back openContact. The button
    // gets openContact, so contact selection is confirmed through the wrapper and reaches the view
    // model.
    ContactAttachmentAction103(vm::onContactConfirmed) { openContact ->
        AttachButtonImpl(
            enabled = enabled,
            recipient = recipient,
            onSend = onSend,
            modifier = modifier,
            content = content,
            openContact = openContact,
        )
    }
}

/**
 * The returned state is what VoiceRecordButton and VoiceRecordingBar both take. onRecorded
 * receives the finished Attachment.
 */
@Composable
fun rememberVoiceRecorder(onRecorded: (Attachment) -> Unit): VoiceRecorderState =
    rememberVoiceRecorderImpl(onRecorded)

/**
 * Takes the VoiceRecorderState from rememberVoiceRecorder.
 */
@Composable
fun VoiceRecordButton(state: VoiceRecorderState, enabled: Boolean, modifier: Modifier = Modifier) =
    VoiceRecordButtonImpl(state, enabled, modifier)

/**
 * Takes the same state as VoiceRecordButton.
 */
@Composable
fun VoiceRecordingBar(state: VoiceRecorderState, modifier: Modifier = Modifier) =
    VoiceRecordingBarImpl(state, modifier)

/**
 * onEmoji receives each chosen emoji as a String.
 */
@Composable
fun EmojiPanel(onEmoji: (String) -> Unit, modifier: Modifier = Modifier) =
    EmojiPanelImpl(onEmoji, modifier)

/**
 * mine is passed through so the implementation can render the sender's own messages differently.
 */
@Composable
fun MessageAttachments(message: ChatMessage, mine: Boolean, modifier: Modifier = Modifier) =
    MessageAttachmentsImpl(message, mine, modifier)
