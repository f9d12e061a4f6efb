/*
 * Declares the Retrofit endpoints for a chat's games: listing and creating games under the chat,
 * then fetching one game or acting on it by id. Each suspend call returns the raw JSON object
 * body, and the session epoch is attached as a request tag, not sent over the wire.
 */
package ru.garsario.garsario.feature.chats.ui.games

import kotlinx.serialization.json.JsonObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

/**
 * The chat games API. Every request carries its owner as the
 * [RequestSessionEpoch] tag.
 */
interface ChatGamesApi {
    @GET("chats/{chatId}/games")
    suspend fun list(
        @Path("chatId") chatId: String,
        @Tag owner: RequestSessionEpoch,
    ): JsonObject

    @POST("chats/{chatId}/games")
    suspend fun create(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag owner: RequestSessionEpoch,
    ): JsonObject

    @GET("chats/{chatId}/games/{gameId}")
    suspend fun get(
        @Path("chatId") chatId: String,
        @Path("gameId") gameId: String,
        @Tag owner: RequestSessionEpoch,
    ): JsonObject

    /**
     * The action name fills a path segment, so this one method serves whatever action name the
     * caller passes.
     */
    @POST("chats/{chatId}/games/{gameId}/{action}")
    suspend fun action(
        @Path("chatId") chatId: String,
        @Path("gameId") gameId: String,
        @Path("action") action: String,
        @Body body: JsonObject,
        @Tag owner: RequestSessionEpoch,
    ): JsonObject
}
