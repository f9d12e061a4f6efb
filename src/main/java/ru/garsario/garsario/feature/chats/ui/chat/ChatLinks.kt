package ru.garsario.garsario.feature.chats.ui.chat

import java.util.Locale

/**
 * Линкификатор для пузыря: из сырого текста вынимает кликабельные диапазоны
 * (`http(s)://…`, `www.…`). Поведение специально простое и предсказуемое:
 *
 *  • хвостовые `.,;:!?…` и кавычки отрезаются от ссылки;
 *  • скобки `(…)`/`[…]`/`{…}` оставляем внутри URL только если они
 *    **сбалансированы** (Википедийный `Foo_(bar)` формат живёт). Лишняя
 *    закрывающая скобка в конце отрезается;
 *  • ссылка, приклеенная к предыдущей букве, цифре, `/` или `@`, не распознаётся.
 *
 * Намеренно **не** распознаём: `user@domain`, телефоны, `tg://login`, голые
 * домены без схемы. Список узок, чтобы линкификатор не кидал ложных ссылок.
 */
object ChatLinks {

    private const val TRAILING = ".,;:!?…'\""

    private val URL = Regex(
        """(?i)(?:https?://|www\.)[^\s<>"«»]+""",
    )

    fun find(text: String): List<TextLink> {
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<TextLink>()
        for (m in URL.findAll(text)) {
            // «wordhttps://» — не URL (предшествующий символ пишется в URL без границы).
            val pre = text.getOrNull(m.range.first - 1)
            if (pre != null && (pre.isLetterOrDigit() || pre == '/' || pre == '@')) continue
            var end = m.range.last + 1 // exclusive
            // End is exclusive. The end > start guard stops trimming before the range becomes
            // empty.
            while (end > m.range.first && needsTrim(text, m.range.first, end)) end--
            val raw = text.substring(m.range.first, end)
            val hasScheme = raw.contains("://")
            val rest = raw.substringAfter("://", raw).removePrefix("www.").removePrefix("WWW.")
            // Бессмысленно видеть «https://» без хоста — отбрасываем.
            if (rest.isEmpty()) continue
            // Без схемы (`www.…`) в остатке должна быть точка, иначе не ссылка.
            if (!hasScheme && !rest.contains('.')) continue
            val url = if (raw.startsWith("www.", ignoreCase = true)) "https://$raw"
            else raw.substringBefore("://")
                .let { it.lowercase(Locale.ROOT) + raw.substring(it.length) }
            // start and end index the original text, but url can differ from that substring.
            out.add(TextLink(start = m.range.first, end = end, url = url))
        }
        return out
    }

    /**
     * Решение: убираем ли последний символ диапазона из ссылки. Хвостовые
     * знаки пунктуации идут всегда. Скобка `)`/`]`/`}` убирается, если
     * закрывающих таких скобок в диапазоне больше, чем открывающих.
     */
    private fun needsTrim(text: String, start: Int, end: Int): Boolean {
        val last = text[end - 1]
        if (last in TRAILING) return true
        if (last == ')' || last == ']' || last == '}') {
            val open = when (last) { ')' -> '('; ']' -> '['; else -> '{' }
            var depth = 0
            for (i in start until end) {
                if (text[i] == open) depth++
            }
            var close = 0
            for (i in start until end) {
                if (text[i] == last) close++
            }
            if (depth < close) return true
        }
        return false
    }
}
