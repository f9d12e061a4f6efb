package ru.garsario.garsario.feature.chats.ui.list

import ru.garsario.garsario.app.nav.ChatRoute
import ru.garsario.garsario.feature.chats.data.ChatSummary

/**
 * The arguments are positional, so their order must match ChatRoute's parameters.
 */
internal fun chatRoute(c: ChatSummary) = ChatRoute(c.id, chatDisplayTitle(c), c.peerId, c.type, c.systemKey, c.avatarUrl, c.familyId)

/** Открытие семейной группы из списка. */
internal fun familyChatRoute(f: FamilyTab) =
    ChatRoute(f.chat.id, f.title, type = f.chat.type, avatarUrl = f.chat.avatarUrl, familyId = f.chat.familyId)

/** Подгруппа семьи [familyId] как групповой чат. */
internal fun subgroupRoute(c: ChatSummary, familyId: String) =
    ChatRoute(c.id, subgroupTitle(c), type = "group", familyId = familyId)

/** Чат админов как экран чата; без заголовка — «Админы». */
internal fun adminChatRoute(c: ChatSummary) =
    ChatRoute(c.id, c.title?.takeIf { it.isNotBlank() } ?: "Админы", systemKey = "admins")
