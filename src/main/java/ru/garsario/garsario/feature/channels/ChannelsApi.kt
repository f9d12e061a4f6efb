/*
 * Declares the Retrofit endpoints for channels, each a suspend call whose request and response
 * bodies stay untyped JsonObject values for callers to read with the string and bool helpers.
 * Listing calls take an optional before cursor for paging; Retrofit leaves a null query value out
 * of the URL, so the first page needs no cursor.
 */
package ru.garsario.garsario.feature.channels

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ChannelsApi {
    /**
     * Pages through the mine listing with the same before cursor as list and posts.
     */
    @GET("channels/mine") suspend fun mine(@Query("before") before: String? = null): List<JsonObject>

    @GET("channels") suspend fun list(@Query("search") search: String? = null, @Query("before") before: String? = null): List<JsonObject>

    @POST("channels") suspend fun create(@Body request: JsonObject): JsonObject

    @GET("channels/{id}") suspend fun detail(@Path("id") id: String): JsonObject

    @DELETE("channels/{id}") suspend fun delete(@Path("id") id: String): JsonObject

    @GET("channels/{id}/posts") suspend fun posts(@Path("id") id: String, @Query("before") before: String? = null): List<JsonObject>

    @POST("channels/{id}/posts") suspend fun publish(@Path("id") id: String, @Body request: JsonObject): JsonObject

    /**
     * Subscribe and unsubscribe share one path and differ only by POST versus DELETE.
     */
    @POST("channels/{id}/subscribe") suspend fun subscribe(@Path("id") id: String): JsonObject

    @DELETE("channels/{id}/subscribe") suspend fun unsubscribe(@Path("id") id: String): JsonObject

    @POST("channels/{id}/mute") suspend fun mute(@Path("id") id: String, @Body request: JsonObject): JsonObject

    @POST("channels/{id}/pin") suspend fun pin(@Path("id") id: String, @Body request: JsonObject): JsonObject

    @PATCH("channels/{id}") suspend fun settings(@Path("id") id: String, @Body request: JsonObject): JsonObject

    @GET("channels/{id}/bots") suspend fun bots(@Path("id") id: String): List<JsonObject>

    @POST("channels/{id}/bots") suspend fun createBot(@Path("id") id: String, @Body request: JsonObject): JsonObject

    /**
     * Both path segments are required, so a bot is always addressed within its channel.
     */
    @DELETE("channels/{id}/bots/{botId}") suspend fun revokeBot(
        @Path("id") id: String,
        @Path("botId") botId: String
    ): JsonObject
}
