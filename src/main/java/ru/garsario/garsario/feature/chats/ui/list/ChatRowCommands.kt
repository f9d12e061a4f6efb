package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.core.api.ApiErrors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatSummary

fun commandErrorText(e: Throwable): String {
    // A 404 gets a fixed "not supported yet" text. Other errors use ApiErrors.message.
    if (ApiErrors.status(e) == 404) {
        return "Сервер пока этого не умеет — скоро обновим"
    }
    return ApiErrors.message(e)
}

/**
 * Мутации списка чатов, вызываемые свайпами и меню строки. Каждая команда
 * выполняется фоновой корутиной, после успеха — короткий [say]; сбой — [say]
 * с текстом ошибки [commandErrorText], не падение.
 */
class ChatRowCommands(
    private val chats: ChatListRepository,
    private val scope: CoroutineScope,
    val say: (String) -> Unit,
) {
    /**
     * A null done means success is silent; only failures are reported.
     */
    private fun run(done: String? = null, block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                say(commandErrorText(e))
                // Returning here keeps the success message from following an error message.
                return@launch
            }
            // Сообщение об успехе — в отдельном try: его сбой тоже показывается текстом ошибки.
            try {
                done?.let(say)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                say(commandErrorText(e))
            }
        }
    }

    /** Мутация чата по [SwipeKind]; More и звонки здесь ничего не делают. */
    fun swipe(kind: SwipeKind, c: ChatSummary) {
        when (kind) {
            SwipeKind.Archive -> run("Чат в архиве") { chats.setArchived(c.id, true) }
            SwipeKind.Unarchive -> run("Чат вернулся в список") { chats.setArchived(c.id, false) }
            // Pin is launched directly rather than through run, so success shows no message and
            // failure uses pinErrorText.
            SwipeKind.Pin -> scope.launch {
                // Сбой закрепления показываем своим текстом [pinErrorText], а не общим.
                try {
                    chats.setPinned(c.id, true)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    say(pinErrorText(e))
                }
            }
            SwipeKind.Unpin -> run { chats.setPinned(c.id, false) }
            SwipeKind.Read -> run { chats.setMarkedUnread(c.id, false) }
            SwipeKind.Unread -> run { chats.setMarkedUnread(c.id, true) }
            SwipeKind.More, SwipeKind.AudioCall, SwipeKind.VideoCall -> Unit
        }
    }

    /** Закрепить/открепить несколько чатов; выбор из списка, как свайп по каждому. */
    fun pin(rows: List<ChatSummary>, target: Boolean) =
        rows.forEach { swipe(if (target) SwipeKind.Pin else SwipeKind.Unpin, it) }

    fun mute(rows: List<ChatSummary>, target: Boolean) =
        rows.forEach { more(if (target) MoreItem.Mute else MoreItem.Unmute, it) }

    fun markRead(rows: List<ChatSummary>) = rows.forEach { swipe(SwipeKind.Read, it) }

    /** Пункт меню строки для одного чата; [MoreItem.Select] и [MoreItem.Info]
     *  здесь ничего не делают. */
    fun more(item: MoreItem, c: ChatSummary) {
        when (item) {
            // These delegate to swipe, so the menu and swipe give the same messages and error
            // handling.
            MoreItem.Unread -> swipe(SwipeKind.Unread, c)
            MoreItem.Read -> swipe(SwipeKind.Read, c)
            MoreItem.Archive -> swipe(SwipeKind.Archive, c)
            MoreItem.Unarchive -> swipe(SwipeKind.Unarchive, c)
            MoreItem.Mute -> run { chats.setMuted(c.id, true) }
            MoreItem.Unmute -> run { chats.setMuted(c.id, false) }
            MoreItem.FavoriteAdd -> run { chats.setFavorite(listOf(c.id), true) }
            MoreItem.FavoriteRemove -> run { chats.setFavorite(listOf(c.id), false) }
            MoreItem.Clear -> run("Чат очищен") { chats.clearChat(c.id) }
            MoreItem.Delete -> run("Чат удалён") { chats.deleteChat(c.id) }
            // Block and Unblock act only when peerId is non-null; otherwise nothing runs and
            // nothing is said.
            MoreItem.Block -> c.peerId?.let { peer ->
                run("${chatDisplayTitle(c)} заблокирован(а)") { chats.setBlocked(peer, true) }
            }
            MoreItem.Unblock -> c.peerId?.let { peer ->
                run("${chatDisplayTitle(c)} разблокирован(а)") { chats.setBlocked(peer, false) }
            }
            MoreItem.Select, MoreItem.Info -> Unit
        }
    }
}
