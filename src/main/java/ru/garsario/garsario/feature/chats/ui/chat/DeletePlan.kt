/*
 * Builds the delete-confirmation title and body from the messages that will be deleted and the
 * count of foreign messages that will stay.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.core.util.RuPlural
import ru.garsario.garsario.feature.chats.data.ChatMessage

/**
 * План удаления: [deletable] — сообщения, которые будут удалены,
 * [foreign] — число чужих сообщений, которые удалить нельзя.
 */
data class DeletePlan(
    val deletable: List<ChatMessage>,
    val foreign: Int,
) {
    /**
     * Exactly one message gets a fixed title; any other size, zero included, passes the count to
     * RuPlural.messages.
     */
    val title: String
        get() = if (deletable.size == 1) "Удалить сообщение?" else "Удалить ${RuPlural.messages.count(deletable.size)}?"

    val text: String
        get() {
            val single = deletable.size == 1
            // Foreign messages are mentioned only when their count is positive; the pronoun still
            // follows the deletable size.
            return if (foreign > 0) {
                val who = if (single) "Оно исчезнет" else "Они исчезнут"
                "$who у всех участников. Чужие сообщения ($foreign) удалить нельзя — они останутся."
            } else {
                if (single) "Оно исчезнет у всех участников чата." else "Они исчезнут у всех участников чата."
            }
        }
}
