package ru.garsario.garsario.core.push

import android.content.Intent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.app.nav.NavRequests
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.OpenChats

// Push tap entry: extract the notification's extras, clear them first
// (at-most-once), then open the chat route.
@Singleton
class PushTaps @Inject constructor(
    private val nav: NavRequests,
    private val chats: ChatListRepository,
    private val openChats: OpenChats,
    private val notifications: ChatNotifications,
    private val scope: CoroutineScope,
    private val target: PushTargetLoader076? = null,
) {
    // True when the intent carried ours (type present + xion_tap, or type ==
    // "message" / "missed_call").
    fun handle(intent: Intent?): Boolean {
        val extras = intent?.extras ?: return false
        // No type means not ours; the intent is left untouched and false is returned.
        val type = extras.getString(EXTRA_TYPE) ?: return false
        // The xion_tap flag defaults to false, so "message" and "missed_call" pushes count even
        // without it.
        val ours = extras.getBoolean(EXTRA_OURS, false) || type == "message" || type == "missed_call"
        if (!ours) return false

        val chatId = extras.getString(EXTRA_CHAT_ID).orEmpty()
        val title = extras.getString(EXTRA_CHAT_TITLE)
        // Only message pushes carry a target message id.
        val messageId = if (type == "message") pushTargetId076(extras.getString(EXTRA_MESSAGE_ID)) else null
        // At-most-once: clear before anything else so a re-delivery no-ops.
        intent.removeExtra(EXTRA_TYPE)
        intent.removeExtra(EXTRA_CHAT_ID)
        intent.removeExtra(EXTRA_CHAT_TITLE)
        intent.removeExtra(EXTRA_OURS)
        intent.removeExtra(EXTRA_MESSAGE_ID)

        // A tap without a chat id still returns true; its extras are already gone, so nothing
        // opens.
        if (chatId.isNotEmpty()) {
            // Preload the target message in the background alongside routing.
            if (messageId != null && target != null) {
                // Copied to a local so the launched block captures the non-null value checked
                // above.
                val t = target
                scope.launch { t.preload(chatId, messageId) }
            }
            // Runs alongside the preload; neither waits for the other.
            scope.launch { openChat(chatId, title) }
        }
        return true
    }

    // Open the exact chat, falling back to the chat list (bounded by a timeout)
    // and then to the pushed title.
    suspend fun openChat(chatId: String, title: String?) {
        if (chatId.isEmpty()) return
        notifications.clearChat(chatId) // opening it supersedes its notification
        if (openChats.current == chatId) return // already open
        // The cached lookup goes first. Only on a miss is the first list emission awaited, and a
        // timeout yields null like a missing chat.
        val chat = chats.chat(chatId) ?: withTimeoutOrNull(LOOKUP_TIMEOUT_MS) {
            chats.chats.first()
        }?.find { it.id == chatId }
        // Title order: known chat title, then a non-blank pushed title, then DEFAULT_TITLE.
        val name = chat?.title ?: title?.takeIf { it.isNotBlank() } ?: DEFAULT_TITLE
        // For an unresolved chat only id and title are set, and chatType falls back to "group".
        nav.open(
            ChatRoute(
                chatId = chatId,
                title = name,
                peerId = chat?.peerId,
                type = chat?.type ?: "group",
                systemKey = chat?.systemKey,
                avatarUrl = chat?.avatarUrl,
                familyId = chat?.familyId,
            ),
        )
    }

    companion object {
        const val DEFAULT_TITLE = "Переписка"
        const val EXTRA_CHAT_ID = "chatId"
        const val EXTRA_CHAT_TITLE = "xion_chat_title"
        const val EXTRA_MESSAGE_ID = "messageId"
        const val EXTRA_OURS = "xion_tap"
        const val EXTRA_TYPE = "type"
        // Upper bound for waiting on the chat list when the chat isn't cached.
        private const val LOOKUP_TIMEOUT_MS = 2_000L
    }
}
