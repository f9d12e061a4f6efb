package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.statuses.data.StatusItem

/** Запрос на шеринг статуса в чаты. */
internal data class ShareRequest(val item: StatusItem, val chats: List<ChatSummary>)
