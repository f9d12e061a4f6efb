package ru.garsario.garsario.feature.chats.ui.media.editor

/**
 * Раздаёт подписи выбранных медиа: если непустой текст есть только у первого (или ни у кого),
 * всё уходит одним сообщением с подписью первого; иначе — отдельное сообщение на каждое медиа
 * со своей подписью.
 * Чистая и тестируемая, без android-зависимостей; на вход — (элемент, его текст), на выход —
 * набор сообщений `(медиа, подпись или null)`.
 */
object CaptionPlan {
    data class Message<T>(val items: List<T>, val text: String?)

    fun <T> plan(items: List<Pair<T, String?>>): List<Message<T>> {
        if (items.isEmpty()) return emptyList()
        /**
         * Null and whitespace-only captions count as empty, and kept captions lose surrounding
         * whitespace.
         */
        val trimmed = items.map { (it.second ?: "").trim() }
        /**
         * Any caption after the first forces one message per item. For example, captions "a", null
         * and " " give one message with text "a"; captions "" and "b" give two messages, with
         * texts null and "b".
         */
        return if (trimmed.drop(1).any { it.isNotEmpty() }) {
            items.mapIndexed { i, (media, _) ->
                Message(listOf(media), trimmed[i].ifEmpty { null })
            }
        } else {
            listOf(Message(items.map { it.first }, trimmed.first().ifEmpty { null }))
        }
    }
}
