package ru.garsario.garsario.feature.chats.ui.media.view.gallery

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.garsario.garsario.feature.chats.data.Attachment
import ru.garsario.garsario.feature.chats.data.ChatMessage
import ru.garsario.garsario.feature.chats.ui.media.MediaRules

/**
 * Чистые правила галереи (без Android/Compose). Лента галереи: фото/видео из сообщений в порядке
 * времени отправки.
 */
object GalleryRules {

    /**
     * Call messages are excluded even when they have attachments.
     */
    private const val TYPE_CALL = "call"
    const val YOU = "Вы"
    const val UNKNOWN_AUTHOR = "Участник"

    /**
     * DateTimeFormatter is immutable, so one shared instance serves all calls. The pattern uses a
     * 24-hour clock.
     */
    private val DATE_TIME: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.forLanguageTag("ru"))

    /**
     * Собирает ленту галереи из загруженной истории [newestFirst] (новые первыми): разворачивает её,
     * добавляет [origin], если его там нет, оставляет сообщения с вложениями (кроме звонков),
     * дедуплицирует по `message.id` и стабильно сортирует по `createdAt`.
     *
     * Каждое фото/видео сообщения становится отдельным [GalleryItem] (ключ `messageId|url`);
     * повторы по ключу отбрасываются.
     */
    fun collect(newestFirst: List<ChatMessage>, origin: ChatMessage? = null): List<GalleryItem> {
        // asReversed gives an oldest-first view. A missing origin is appended at the end, and
        // sortedBy later moves it to its createdAt position.
        val ordered = newestFirst.asReversed().let {
            if (origin != null && newestFirst.none { m -> m.id == origin.id }) it + origin else it
        }
        // distinctBy keeps the first copy of each id. Because sortedBy is stable, messages with
        // equal createdAt keep their oldest-first order.
        return ordered
            .asSequence()
            .filter { it.type != TYPE_CALL && it.attachments.isNotEmpty() }
            .distinctBy { it.id }
            .sortedBy { it.createdAt }
            .flatMap { message ->
                message.attachments
                    .asSequence()
                    .filter { isViewable(it) }
                    .map { GalleryItem(message, it) }
            }
            .distinctBy { it.key }
            .toList()
    }

    /** В галерею попадают только фото и видео. */
    fun isViewable(a: Attachment): Boolean = when (MediaRules.kindOf(a.kind)) {
        MediaRules.Kind.Image, MediaRules.Kind.Video -> true
        else -> false
    }

    /** Позиция элемента по [key], либо `-1`, если его нет в списке. */
    fun indexOf(items: List<GalleryItem>, key: String?): Int {
        if (key == null) return -1
        // Returns the first match; keys are deduplicated in collect.
        items.forEachIndexed { i, item -> if (item.key == key) return i }
        return -1
    }

    /**
     * Действия по сообщению: меню, реакция и ответ — только для серверного (не локального) сообщения
     * при наличии контекста чата; удаление — дополнительно своё сообщение или любое для администратора;
     * повторная отправка — при наличии контекста чата; переход в чат — для нелокального сообщения.
     */
    fun actions(
        m: ChatMessage,
        myId: String?,
        isAdmin: Boolean,
        hasHost: Boolean,
        ): GalleryActions {
        // Local messages have no server copy, so menu, reactions, reply and delete are disabled
        // for them.
        val server = hasHost && !m.isLocal
        return GalleryActions(
            forward = server,
            react = server,
            reply = server,
            delete = server && ((myId != null && m.senderId == myId) || isAdmin),
            favorite = !m.isLocal,
            showInChat = !m.isLocal,
            )
    }

    /** Ключ *моей* реакции на сообщении. */
    fun myReaction(m: ChatMessage, myId: String?): String? {
        if (myId == null) return null
        // Returns the first reaction in the map's iteration order whose user set contains myId.
        return m.reactions.entries.firstOrNull { myId in it.value }?.key
    }

    /** Перепривязывает «текущий элемент» после изменения ленты. */
    fun reconcile(items: List<GalleryItem>, currentKey: String?, currentIndex: Int): Int {
        // Returns −1 for an empty list, matching the "not found" value of indexOf.
        if (items.isEmpty()) return -1
        val byKey = indexOf(items, currentKey)
        if (byKey >= 0) return byKey
        // If the key is gone, the old position is clamped. For example, index 4 in a list shrunk
        // to 3 items becomes 2.
        return currentIndex.coerceIn(0, items.lastIndex)
    }

    /** Автор: «Вы» для своего сообщения, иначе имя отправителя (фолбэк — нейтральное). */
    fun author(m: ChatMessage, myId: String?): String =
        when {
            myId != null && m.senderId == myId -> YOU
            // The name is trimmed only when it is not blank. A blank name falls through to
            // UNKNOWN_AUTHOR.
            m.senderName.isNotBlank() -> m.senderName.trim()
            else -> UNKNOWN_AUTHOR
        }

    /** Дата/время сообщения в формате «дд.ММ.гггг, чч:мм». */
    fun dateTime(at: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
        DATE_TIME.format(at.atZone(zone))
}
