package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.garsario.garsario.core.util.RuFormats
import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.chats.ui.chat.ChatSocketEvents
import ru.garsario.garsario.feature.chats.ui.chat.TypingSignal

const val NO_MESSAGES_TEXT = "Нет сообщений"

internal fun iconWord(i: PreviewIcon): String = when (i) {
    PreviewIcon.Photo -> "Фото"
    PreviewIcon.Video -> "Видео"
    PreviewIcon.Voice -> "Голосовое"
    PreviewIcon.File -> "Файл"
    PreviewIcon.Call -> "Звонок"
    PreviewIcon.VideoCall -> "Видеозвонок"
    PreviewIcon.CallMissed -> "Пропущенный звонок"
    PreviewIcon.CallNoAnswer -> "Звонок без ответа"
}

/** Превью последнего сообщения в строке чата. Сообщение считается моим, если myId и автор
 *  известны и совпали, а без них — если у него есть статус. «Вы: » — для моего; иначе, в
 *  группе/канале, — имя автора из lastSenderName. Галочки — только у моих сообщений. */
fun chatPreview(c: ChatSummary, myId: String?): ChatPreview {
    val text = c.lastText ?: return ChatPreview(text = NO_MESSAGES_TEXT)

    // A missing myId or lastSenderId falls back to lastStatus: a message with a status counts as
    // mine.
    val mine = if (myId != null && c.lastSenderId != null) c.lastSenderId == myId else c.lastStatus != null
    val prefix = when {
        // Direct chats never get a prefix, not even "Вы: ".
        c.isDirect -> null
        mine -> "Вы: "
        !c.lastSenderName.isNullOrBlank() -> "${c.lastSenderName.trim()}: "
        else -> null
    }
    // ticksOf never returns null, so a message of mine shows at least Sent, even without a status.
    val ticks = if (mine) ticksOf(c.lastStatus) else null

    // A null kind is treated as plain text.
    return when (c.lastKind ?: "text") {
        "call" ->
            if (c.lastCallMissed && !mine) {
                ChatPreview(icon = PreviewIcon.CallMissed, alert = true,
                    text = if (c.lastCallVideo) "Пропущенный видеозвонок" else "Пропущенный звонок")
            } else if (c.lastCallMissed) {
                ChatPreview(icon = PreviewIcon.CallNoAnswer, text = "Звонок без ответа")
            } else {
                ChatPreview(
                    icon = if (c.lastCallVideo) PreviewIcon.VideoCall else PreviewIcon.Call,
                    text = text,
                )
            }
        "image" -> ChatPreview(prefix, ticks, PreviewIcon.Photo, text = text)
        "video" -> ChatPreview(prefix, ticks, PreviewIcon.Video, text = text)
        "audio" -> ChatPreview(
            prefix,
            ticks,
            PreviewIcon.Voice,
            c.lastListened,
            text = c.lastDurationMs?.takeIf { it > 0 }?.let { RuFormats.voiceDuration(it) } ?: text,
        )
        "file" -> ChatPreview(prefix, ticks, PreviewIcon.File, text = text)
        else -> ChatPreview(prefix, ticks, text = text)
    }
}

/** Статус своего сообщения: read → Read, delivered → Delivered, иначе Sent. */
fun ticksOf(status: String?): LastTicks? = when (status) {
    "read" -> LastTicks.Read
    "delivered" -> LastTicks.Delivered
    else -> LastTicks.Sent
}

/** Фильтр по вкладке и поиск по загруженному списку: запрос нормализуется (trim, нижний
 * регистр, ё→е) и ищется в названии чата (chatDisplayTitle) и в тексте последнего
 * сообщения; пустой запрос ничего не ограничивает.
 */
fun filterChats(chats: List<ChatSummary>, filter: ChatFilter, favorites: Set<String>, query: String = ""): List<ChatSummary> {
    val byFilter = chats.filter { c ->
        when (filter) {
            ChatFilter.All -> true
            ChatFilter.Unread -> c.hasUnread
            ChatFilter.Favorites -> c.id in favorites
            // Channels are excluded from Groups even though they are not direct.
            ChatFilter.Groups -> !c.isDirect && c.type != "channel"
            ChatFilter.Channels -> c.type == "channel"
        }
    }
    // A query that is only spaces normalizes to empty, so every chat passes.
    val q = normalizeSearch(query)
    return byFilter.filter { c ->
        q.isEmpty() ||
            normalizeSearch(chatDisplayTitle(c)).contains(q) ||
            normalizeSearch(c.lastText.orEmpty()).contains(q)
    }
}

/**
 * Example: "  Ёлка " becomes "елка".
 */
private fun normalizeSearch(s: String): String = s.trim().lowercase().replace('ё', 'е')

/** Текст пустого списка: при активном поиске — «Ничего не нашлось», иначе — под
 *  активную вкладку. */
fun emptyFilterText(filter: ChatFilter, searching: Boolean): String = when {
    searching -> "Ничего не нашлось"
    filter == ChatFilter.Unread -> "Все сообщения прочитаны"
    filter == ChatFilter.Favorites -> "Нет избранных чатов. Нажмите на чат и держите, затем — сердечко"
    filter == ChatFilter.Groups -> "Нет групповых чатов"
    filter == ChatFilter.Channels -> "Нет каналов"
    else -> "Нет личных чатов"
}

/** Событие набора в сокете списка: chatId и сигнал, разобранный общим с экраном чата
 *  парсером ChatSocketEvents. */
fun listTyping(data: JsonElement?, myId: String?): Pair<String, TypingSignal>? {
    // Returns null unless data is an object with a string chatId; a numeric chatId is rejected.
    val chatId = (data as? JsonObject)?.get("chatId") as? JsonPrimitive ?: return null
    if (!chatId.isString) return null
    return ChatSocketEvents.typing(data, chatId.content, myId)?.let { chatId.content to it }
}

/** Та же подпись набора/записи, что и на экране чата. */
fun typingLabel(signal: TypingSignal, direct: Boolean): String =
    ChatSocketEvents.typingLabel(signal, direct)

/**
 * An empty selection gives false, unlike all(), which is true on an empty list.
 */
fun allHave(selected: List<ChatSummary>, flag: (ChatSummary) -> Boolean): Boolean =
    selected.isNotEmpty() && selected.all(flag)
