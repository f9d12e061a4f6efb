package ru.garsario.garsario.feature.calls.screen.invite

import kotlinx.serialization.json.JsonObject

/** Источник людей для приглашения в звонок. */
interface InvitePeopleSource {
    /** Все пользователи. */
    suspend fun everyone(): List<JsonObject>

    /** Записи истории звонков. */
    suspend fun recentCalls(): List<JsonObject>
    /**
     * Null excludes no one as self.
     */
    fun myId(): String?
}
