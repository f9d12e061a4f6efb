package ru.garsario.garsario.feature.statuses.ui

import ru.garsario.garsario.feature.chats.data.ChatSummary
import ru.garsario.garsario.feature.statuses.data.StatusItem

/** Запрос на шеринг статуса в чаты. */
data class ShareRequest(val item: StatusItem, val chats: List<ChatSummary>)
