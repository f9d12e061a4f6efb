/*
 * Retrofit interface for the chat screen's server calls: it reads a chat's pins and a user's
 * presence snapshot, pins and unpins a message, and posts an announcement. The two reads take an
 * optional RequestSessionEpoch, which is attached as a request tag rather than sent to the server,
 * so interceptors can read it.
 */
package ru.garsario.garsario.feature.chats.ui.chat

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

/**
 * Responses come back as untyped JsonObject values, which callers such as ChatPresence.parse read
 * leniently.
 */
interface ChatScreenApi {
    /** Закреплённые сообщения чата. */
    @GET("chats/{chatId}/pins")
    suspend fun pins(@Path("chatId") chatId: String, @Tag owner: RequestSessionEpoch? = null): List<JsonObject>

    /** Снимок онлайна собеседника по id. */
    @GET("users/{id}/presence")
    suspend fun presence(@Path("id") userId: String, @Tag owner: RequestSessionEpoch? = null): JsonObject

    /** Открепить сообщение. */
    @DELETE("chats/{chatId}/messages/{id}/pin")
    suspend fun unpin(@Path("chatId") chatId: String, @Path("id") id: String): JsonObject

    /** Закрепить сообщение. */
    @POST("chats/{chatId}/messages/{id}/pin")
    suspend fun pin(@Path("chatId") chatId: String, @Path("id") id: String, @Body body: JsonObject): JsonObject

    /** Разослать объявление; ответ не читается. */
    @POST("announcements")
    suspend fun createAnnouncement(@Body body: JsonObject)
}
