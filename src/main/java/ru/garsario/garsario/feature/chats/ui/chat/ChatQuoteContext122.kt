/*
 * Holds a ChatQuoteLookup122 together with a set of hidden strings.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.feature.chats.data.ChatQuoteLookup122

internal data class ChatQuoteContext122(
    val lookup: ChatQuoteLookup122,
    val hidden: Set<String>,
)
