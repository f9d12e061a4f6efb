package ru.garsario.garsario.feature.chats.ui.chat

import ru.garsario.garsario.core.model.SystemAccount

/**
 * Метаданные открытого чата: заголовок, собеседник, тип и системный ключ,
 * из которых выводится, что в чате можно делать (звонить, писать, добавлять людей).
 */
data class ChatInfo(
    val chatId: String,
    val title: String,
    val peerId: String?,
    val type: String,
    val systemKey: String?,
    /** Аватар чата (для диалога — аватар пира), может отсутствовать. */
    val avatarUrl: String?,
    /** Для семейного хаба — идентификатор семьи. */
    val familyId: String?,
) {
    /** Прямой диалог с живым пиром (есть собеседник). */
    val direct: Boolean get() = peerId != null
    /**
     * Можно начать групповой звонок: не системный чат, без собеседника-пира
     * и не типа `direct`.
     */
    val canGroupCall: Boolean
        get() = systemKey == null && peerId == null && type != "direct"
    /** Системный/серверный аккаунт — диалог только для чтения. */
    val readOnly: Boolean get() = SystemAccount.isSystem(peerId)
    /** Звонить можно с хедера — только живой диалог: групповой чат или приватный 1:1. */
    val canCall: Boolean
        get() = !readOnly && (canGroupCall || peerId != null)
    /** Системный чат «📅 События». */
    val isEventsChat: Boolean get() = systemKey == "events"
    /** Системный чат «📣 Анонсы». */
    val isAnnouncementsChat: Boolean get() = systemKey == "announcements"
    /** Системный чат «🗳 Голосования». */
    val isVotingChat: Boolean get() = systemKey == "voting"
    /** Модерируемый системный чат (События/Анонсы/Голосования). */
    val isModerated: Boolean get() = isEventsChat || isAnnouncementsChat || isVotingChat
    /** Чат-хаб семьи. */
    val isFamilyHub: Boolean get() = type == "family" && familyId != null
    /**
     * Можно добавлять людей: только в групповом или приватном чате, который
     * не системный, не семейный и не диалог с пиром.
     */
    val canAddPeople: Boolean
        get() = (type == "group" || type == "private") && systemKey == null && familyId == null && peerId == null
}
