package ru.garsario.garsario.feature.chats.ui.media.voice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.common.playbackUri
import ru.garsario.garsario.feature.chats.ui.media.common.rememberChatMedia

/**
 * Плоская очередь воспроизведения голосовых для авто-цепочки: порядок = порядок появления в чате
 * (по `createdAt`, затем по `id`).
 *
 * Сообщение без вложений или с вложениями не только `audio` даёт в очереди `null`, как и голосовое
 * без проигрываемого адреса; такой `null` разрывает цепочку (см. [nextVoice]).
 */
fun voiceChain(
    messages: List<ChatMessage>,
    names: Map<String, String> = emptyMap(),
): List<VoiceChainItem?> = messages
    .sortedWith(compareBy({ it.createdAt }, { it.id }))
    .flatMap { message ->
        if (message.attachments.isNotEmpty() && message.attachments.all { it.kind == "audio" }) {
            message.attachments.map { attachment ->
                val uri = attachment.playbackUri() ?: return@map null
                VoiceChainItem(
                    key = attachment.localVoiceKey103 ?: voiceKey(message.id, attachment.url),
                    uri = uri,
                    messageId = message.id,
                    senderName = names[message.senderId] ?: message.senderName,
                    senderAvatar = message.senderAvatar,
                    senderId = message.senderId,
                )
            }
        } else {
            // One break per non-voice message, so voice notes separated by other messages never
            // chain.
            listOf(null)
        }
    }

/**
 * For message "42" and url "a.ogg" the key is "42|a.ogg".
 */
fun voiceKey(messageId: String, url: String): String = "$messageId|${url}"

/** [voiceChain], пересчитываемая только при смене [messages] или [names]. */
@Composable
fun rememberVoiceChain121(
    messages: List<ChatMessage>,
    names: Map<String, String>,
): List<VoiceChainItem?> = remember(messages, names) { voiceChain(messages, names) }

/**
 * Следующий элемент цепи после элемента с [key], либо `null`, если такого нет, он последний
 * или следом идёт разрыв цепи.
 */
fun nextVoice(chain: List<VoiceChainItem?>, key: String): VoiceChainItem? {
    // A null entry never matches, so a break slot cannot be found as the current item.
    val index = chain.indexOfFirst { it?.key == key }
    if (index < 0) return null
    // Yields null past the end or when the next slot is a break, which stops the auto-chain.
    return chain.getOrNull(index + 1)
}

/**
 * Привязывает цепочку голосовых этого чата к общему [VoicePlayer] и отвязывает её,
 * когда чат уходит из композиции.
 */
@Composable
internal fun VoiceChainHost(
    chatId: String,
    messages: List<ChatMessage>,
) {
    val point = rememberChatMedia()
    val voicePlayer = point.voicePlayer()
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    val authState by point.auth().state.collectAsStateWithLifecycle()
    val names by point.contactNames().names.collectAsStateWithLifecycle()
    val userId = authState.user?.id
    // A new owner object whenever the chat or the signed-in user changes, so the binding identity
    // follows both and disposal only unbinds the binding made under it.
    val owner = remember(chatId, userId) { Any() }
    val chain = rememberVoiceChain121(messages, names)
    // Rebind on every recomposition so the player plays the live list with the right identity.
    SideEffect {
        voicePlayer.bindChain(
            owner,
            chain,
            // Only while the user the chain was bound for is still the active one.
            { userId != null && point.auth().state.value.user?.id == userId },
            { item ->
                val currentUserId = point.auth().state.value.user?.id
                // The callback may run after the user has switched, so listening is recorded only
                // for the user this chain was bound for.
                if (currentUserId == userId) {
                    point.voiceListening().mark(userId, item.messageId)
                    // Only someone else's delivered voice note is reported as listened.
                    val chatMessage = messages.find { it.id == item.messageId }
                    if (chatMessage != null && !chatMessage.isLocal && chatMessage.senderId != userId) {
                        voicePlayer.reportStarted {
                            // The user may have changed before this runs; check the live identity.
                            val currentUserId = point.auth().state.value.user?.id
                            if (currentUserId == userId) {
                                point.messages().markListened(chatId, item.messageId)
                            }
                        }
                    }
                }
            },
            chatId,
            { point.calls().state.value?.active == true },
        )
    }
    // Clears the chain ownership when the conversation leaves composition.
    DisposableEffect(voicePlayer, owner, lifecycleOwner) {
        // Unbinding by owner leaves any chain bound under a different owner untouched.
        onDispose { voicePlayer.unbindChain(owner) }
    }
}
