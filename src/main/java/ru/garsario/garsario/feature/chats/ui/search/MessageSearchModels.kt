package ru.garsario.garsario.feature.chats.ui.search

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.core.api.ApiErrors

/** Задержка после последнего нажатия, перед тем как запустить поиск. */
const val TYPING_PAUSE_MS = 500L

/** Минимальная длина запроса. */
const val MIN_QUERY_LENGTH = 2

/** Сколько символов до совпадения оставлять в сниппете контекста. */
private const val SNIPPET_LEAD = 24

/** Окно сниппета (видимых символов до многоточий). */
private const val SNIPPET_WINDOW = 200

/**
 * Текст ошибки поиска: отказ в доступе (403) отличается от любого другого сбоя.
 */
fun searchErrorText(e: Throwable): String =
    when (ApiErrors.status(e)) {
        403 -> "Нет доступа к этому чату."
        else -> "Не удалось выполнить поиск.\nПроверьте подключение к интернету."
    }

/** Хит → маршрут в чат с привязкой к найденному сообщению. */
fun searchHitRoute(
    hit: MessageSearchHit,
    familyId: String?,
): ChatRoute =
    ChatRoute(
        chatId = hit.chatId,
        title = hit.chatTitleOrDefault,
        peerId = hit.peerId,
        type = hit.chatType,
        systemKey = hit.systemKey,
        avatarUrl = hit.chatAvatarUrl,
        familyId = familyId,
        highlightMessageId = hit.id,
        highlightAtMs = hit.createdAt.toEpochMilli(),
    )

/**
 * Разбивает [full] на сегменты с выделенными (`[SnippetPart.match]=true`) вхождениями [query] без учёта регистра.
 * Длинный текст урезается вокруг первого совпадения, с многоточиями по сторонам. Совпадения
 * ищутся в строке, приведённой к нижнему регистру; если это меняет длину, подсветка
 * отключается, а не смещается.
 */
fun snippetParts(
    full: String,
    query: String,
): List<SnippetPart> {
    // Surrounding spaces are dropped; a blank query returns the whole text as one unhighlighted
    // part.
    val q = query.trim().lowercase()
    val folded = full.lowercase()
    // Indices found in folded are used to cut full, so both strings must have equal length.
    if (q.isEmpty() || folded.length != full.length) return listOf(SnippetPart(full, match = false))

    // With no match firstAt is -1 and the window starts at 0.
    val firstAt = folded.indexOf(q)
    val start = if (firstAt > SNIPPET_LEAD) firstAt - SNIPPET_LEAD else 0
    // E.g. firstAt 100 gives start 76 and end at most 276.
    val end = minOf(start + SNIPPET_WINDOW, full.length)

    val sub = full.substring(start, end)
    val subFolded = sub.lowercase()
    val parts = ArrayList<SnippetPart>()
    if (start > 0) parts += SnippetPart("…", match = false)

    var i = 0
    while (i < sub.length) {
        // Search resumes after each match, so matches never overlap; one crossing end is not
        // highlighted.
        val at = subFolded.indexOf(q, i)
        if (at >= 0) {
            if (at > i) parts += SnippetPart(sub.substring(i, at), match = false)
            parts += SnippetPart(sub.substring(at, at + q.length), match = true)
            i = at + q.length
        } else {
            parts += SnippetPart(sub.substring(i), match = false)
            break
        }
    }

    if (end < full.length) parts += SnippetPart("…", match = false)
    return parts
}

/**
 * Метка отправителя: имя автора или «Без имени», если имя пустое.
 */
fun senderLabel(hit: MessageSearchHit): String = hit.senderName.ifEmpty { "Без имени" }

/**
 * Null for a missing key, a non-primitive, or a number, boolean or JSON null.
 */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
