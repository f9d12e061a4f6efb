package ru.garsario.garsario.feature.statuses.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatListRepository
import ru.garsario.garsario.feature.chats.data.ChatOutbox
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.statuses.data.StatusComment
import ru.garsario.garsario.feature.statuses.data.StatusItem
import ru.garsario.garsario.feature.statuses.data.StatusesRepository
import ru.garsario.garsario.feature.statuses.media.StatusMedia

class StatusesViewModel(
    private val repo: StatusesRepository,
    private val chatList: ChatListRepository,
    private val outbox: ChatOutbox,
    private val media: StatusMedia,
) : ViewModel() {

    /**
     * Each request captures this value before it starts, and its result is dropped if the value
     * has changed by the time the request returns.
     */
    private var epoch = 0L
    private var expectingRecording = false
    private var owner: String? = null
    private val _ui = MutableStateFlow(StatusesUiState())

    internal val _commentEvents = Channel<CommentsEvent>(Channel.BUFFERED)

    /** Право удалить статус: своё всегда, чужое — только админу. */
    fun canDelete(item: StatusItem): Boolean = item.mine || (getMe()?.isAdmin == true)

    fun delete(item: StatusItem) {
        val gen = epoch
        // Read the owner before launching. If storyOwner114 throws, the call goes on with a null
        // owner instead of failing.
        val owner = runCatching { repo.storyOwner114(this.owner) }.getOrNull()
        viewModelScope.launch {
            try {
                repo.deleteStatus(item.id, owner)
                // Обновляем список, только если состояние не сменилось за время запроса.
                if (epoch == gen) refresh()
            } catch (e: CancellationException) {
                // Rethrow cancellation. On the JVM this is the same type coroutines use, so
                // catching it as a plain Exception would swallow the cancellation.
                throw e
            } catch (e: Exception) {
                toast("Не удалось удалить: ${failText(e)}")
            }
        }
    }

    /** Попап пересылки: берёт выбранный [item] как превью и список чатов без системных. Если список
     * ещё пуст — дёргает рефреш и берёт первый снимок чатов. */
    fun requestShare(item: StatusItem) {
        if (item.audience != null) {
            toast("Защищённую историю нельзя переслать как открытый файл")
            return
        }
        viewModelScope.launch {
            val all = chatList.current.value
            val chats = all.filterNot { it.isSystem }
                .ifEmpty {
                    chatList.refresh()
                    chatList.chats.first().filterNot { it.isSystem }
                }
            if (chats.isEmpty()) {
                toast("Нет чатов для отправки")
            } else {
                _ui.update { it.copy(sharing = ShareRequest(item, chats)) }
            }
        }
    }

    fun dismissShare() = _ui.update { it.copy(sharing = null) }

    /**
     * Переслать [item] в [chat] медиа-вложением (фото/видео) + подписью через [ChatOutbox].
     * Файл не качаем локально — шлём тем же URL статуса.
     */
    fun share(item: StatusItem, chat: ChatSummary) {
        // Close the popup first, so it closes even when the share is refused below.
        _ui.update { it.copy(sharing = null) }
        if (item.audience != null) {
            toast("Защищённую историю нельзя переслать как открытый файл")
            return
        }
        viewModelScope.launch {
            try {
                val att = Attachment(
                    kind = if (item.isPhoto) "image" else "video",
                    url = item.videoUrl,
                    duration = if (item.isPhoto) null else item.durationMs,
                )
                outbox.enqueueAttachments(chat.id, listOf(att), caption = item.cleanCaption)
                toast("Отправлено: ${chat.title ?: "чат"}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не удалось отправить: ${failText(e)}")
            }
        }
    }

    // ─── Комментарии к статусу ─────────────────────────────────────────────────

    /** Открыть шит комментариев к статусу и подгрузить их. */
    fun openComments(item: StatusItem) {
        val gen = epoch
        val owner = runCatching { repo.storyOwner114(this.owner) }.getOrNull()
        // Свежий шит — без старых событий на ещё-открытом (или заранее закрытом) шите.
        while (_commentEvents.tryReceive().isSuccess) { /* дрейним */ }
        _ui.update { it.copy(comments = CommentsState(item = item)) }
        viewModelScope.launch {
            try {
                val list = repo.comments(item.id, owner)
                if (epoch != gen) return@launch
                updateComments(item.id) { it.copy(loading = false, list = list) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (epoch != gen) return@launch
                updateComments(item.id) { it.copy(loading = false) }
            }
        }
    }

    fun closeComments() = _ui.update { it.copy(comments = null) }

    /** Отправить комментарий к статусу открытого шита; пустой текст и повторная отправка во время
     * текущей игнорируются. */
    fun sendComment(text: String) {
        val comments = _ui.value.comments ?: return
        val body = text.trim()
        if (body.isEmpty()) return
        if (comments.sending) return
        val id = comments.item.id
        val gen = epoch
        val owner = runCatching { repo.storyOwner114(this.owner) }.getOrNull()
        // Set before launching, so a second tap is stopped by the sending check on the same
        // thread.
        updateComments(id) { it.copy(sending = true) }
        viewModelScope.launch {
            try {
                repo.sendComment(id, body, owner)
                if (epoch != gen) return@launch
                // Reload the whole list after sending, so the new comment appears as the server
                // returns it.
                val list = repo.comments(id, owner)
                updateComments(id) { it.copy(list = list, sending = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Runs even if the sheet has moved on; updateComments then changes nothing.
                updateComments(id) { it.copy(sending = false) }
                toast("Не удалось отправить: ${failText(e)}")
            }
        }
    }

    /** Удалить комментарий может админ или его автор. */
    fun canDeleteComment(c: StatusComment): Boolean {
        val me = getMe() ?: return false
        return me.isAdmin || c.author.id == me.id
    }

    fun removeComment(comment: StatusComment) {
        val item = _ui.value.comments?.item ?: return
        val id = item.id
        val gen = epoch
        val owner = runCatching { repo.storyOwner114(this.owner) }.getOrNull()
        viewModelScope.launch {
            try {
                repo.deleteComment(id, comment.id, owner)
                if (epoch != gen) return@launch
                val list = repo.comments(item.id, owner)
                updateComments(id) { it.copy(list = list) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не удалось удалить: ${failText(e)}")
            }
        }
    }

    /** Точечное обновление состояния шита, ТОЛЬКО если шит всё ещё про статус [statusId]; иначе
     * no-op. */
    internal fun updateComments(statusId: String, change: (CommentsState) -> CommentsState) = _ui.update { s ->
        val cs = s.comments
        // Drops the change if the sheet is closed (null) or now shows a different status, so late
        // replies can't write into the wrong sheet.
        if (cs == null || cs.item.id != statusId) s else s.copy(comments = change(cs))
    }

    // ─── Запись/загрузка ────────────────────────────────────────────────────────

    /** Помечает следующий [onRecorded] как ожидаемый. */
    fun beginRecording() { expectingRecording = true }

    internal fun onRecorded(path: String) {
        // A recording counts only after beginRecording. A stray callback's file is deleted.
        if (!expectingRecording) {
            media.drop(path) // не наша запись — удаляем файл во избежание утечки
            return
        }
        // The flag is used once, so a second callback for the same beginRecording is dropped.
        expectingRecording = false
        viewModelScope.launch { acceptVideo(File(path)) }
    }

    fun onGalleryVideo(uri: Uri?) {
        if (uri == null) return
        viewModelScope.launch {
            // If copying fails (null), stop without a message.
            val file = copyPicked(uri, "mp4") ?: return@launch
            acceptVideo(file)
        }
    }

}
