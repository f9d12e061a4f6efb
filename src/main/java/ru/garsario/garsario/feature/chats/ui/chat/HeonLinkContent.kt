package ru.garsario.garsario.feature.chats.ui.chat

/** Текст сообщения и карточки heon-ссылок из него. */
internal data class HeonLinkContent(val text: String, val cards: List<HeonLinkCard>)
