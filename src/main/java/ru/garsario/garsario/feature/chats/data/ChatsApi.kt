/*
 * Declares the chat, message, reaction, upload, blocking and search endpoints as suspend functions
 * that Retrofit turns into HTTP calls at runtime, and ChatsModule builds the one instance from the
 * app's Retrofit. Request bodies and replies are passed as raw JsonObject values, so this code
 * does not check field names or shapes. Most methods take an optional RequestSessionEpoch, which
 * Retrofit attaches to the OkHttp request as a tag of that type so that code handling the request
 * can read it. Leaving it null attaches no tag. A non-2xx reply makes the suspend call throw
 * instead of returning.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

/** Чаты, сообщения, реакции и действия над чатом. Файл вложения заливается multipart. */
interface ChatsApi {
    /**
     * The reply is a JSON array, and each element is one chat object whose fields the caller reads
     * itself.
     */
    @GET("chats") suspend fun myChats(@Tag expectedSession: RequestSessionEpoch? = null): List<JsonObject>

    @POST("chats/self") suspend fun selfChat(@Tag expectedSession: RequestSessionEpoch? = null): JsonObject

    @POST("chats/direct") suspend fun createDirect(
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/private") suspend fun createPrivate(
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/group") suspend fun createGroup(
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/subgroup") suspend fun createSubgroup(
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * Both cursors are optional, and a null before or after is left out of the query string, so
     * calling with neither sends no cursor at all.
     */
    @GET("chats/{chatId}/messages") suspend fun messages(
        @Path("chatId") chatId: String,
        @Query("before") before: String? = null,
        @Query("after") after: String? = null,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): List<JsonObject>

    @POST("chats/{chatId}/messages") suspend fun send(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * No return type is declared, so any response body is discarded and only a failed status
     * surfaces, as an exception.
     */
    @POST("chats/{chatId}/read") suspend fun markRead(
        @Path("chatId") chatId: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    )

    /**
     * Unlike markRead, this sends a body and returns the reply object.
     */
    @POST("chats/{chatId}/unread") suspend fun markUnread(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/{chatId}/messages/{id}/listened") suspend fun listened(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    @GET("chats/{chatId}/read-state") suspend fun readState(
        @Path("chatId") chatId: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * Like markRead, this returns nothing, so only the status code matters to the caller.
     */
    @POST("chats/{chatId}/pin") suspend fun pin(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    )

    @POST("chats/{chatId}/archive") suspend fun archive(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * Returns nothing, like pin, and the mute settings travel only in the body.
     */
    @POST("chats/{chatId}/mute") suspend fun mute(
        @Path("chatId") chatId: String,
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    )

    @POST("chats/{chatId}/clear") suspend fun clearChat(
        @Path("chatId") chatId: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("chats/{chatId}/hide") suspend fun hideChat(
        @Path("chatId") chatId: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * Unlike most methods here, this takes no RequestSessionEpoch, so the request can never carry
     * that tag.
     */
    @POST("chats/{chatId}/members") suspend fun addMembers(@Path("chatId") chatId: String, @Body body: JsonObject): JsonObject

    @POST("chats/{chatId}/leave") suspend fun leaveGroup(
        @Path("chatId") chatId: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    @GET("chats/{chatId}/messages/{id}/info") suspend fun messageInfo(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /** Правка сообщения. */
    @PATCH("chats/{chatId}/messages/{id}") suspend fun edit(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /** Удаление сообщения. */
    @DELETE("chats/{chatId}/messages/{id}")
    suspend fun delete(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    )

    @Multipart
    @POST("chats/upload") suspend fun upload(
        @Part file: MultipartBody.Part,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * Uses the same path as unblock, so the HTTP method alone, POST here and DELETE there, chooses
     * the action.
     */
    @POST("users/{userId}/block") suspend fun block(
        @Path("userId") userId: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    @DELETE("users/{userId}/block") suspend fun unblock(
        @Path("userId") userId: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * Takes no parameters and no session tag, and the reply is a JSON array of objects.
     */
    @GET("users/me/blocks") suspend fun blocks(): List<JsonObject>

    /**
     * limit defaults to 30 and is always sent, while a null q, category or cursor is dropped from
     * the query string.
     */
    @GET("chats/search-global") suspend fun searchGlobal(
        @Query("q") q: String? = null,
        @Query("category") category: String? = null,
        @Query("cursor") cursor: String? = null,
        @Query("limit") limit: Int = 30,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * q is the only required parameter. limit is nullable, so unlike searchGlobal no limit is sent
     * unless one is given, and no session tag can be attached.
     */
    @GET("chats/search") suspend fun search(
        @Query("q") q: String,
        @Query("chatId") chatId: String? = null,
        @Query("before") before: String? = null,
        @Query("limit") limit: Int? = null,
    ): JsonObject

    @POST("chats/{chatId}/messages/{id}/react") suspend fun react(
        @Path("chatId") chatId: String,
        @Path("id") id: String,
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * Like deliveredReceipt below, this has no session tag, and the chat is named in the path
     * while the receipt data goes in the body.
     */
    @POST("chats/{chatId}/delivered") suspend fun delivered(@Path("chatId") chatId: String, @Body body: JsonObject): JsonObject

    @POST("chats/delivered-receipt") suspend fun deliveredReceipt(@Body body: JsonObject): JsonObject
}
