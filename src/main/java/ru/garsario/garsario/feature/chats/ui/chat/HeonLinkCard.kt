package ru.garsario.garsario.feature.chats.ui.chat

/** Карточка одной heon-ссылки. */
internal data class HeonLinkCard(val url: String, val channelId: String?, val title: String)
