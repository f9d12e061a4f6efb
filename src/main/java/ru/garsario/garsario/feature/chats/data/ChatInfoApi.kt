/*
 * Declares the Retrofit endpoints for chat details: a chat's member list, a group avatar upload,
 * and the chats shared with a given user, each returning raw JSON for callers to decode.
 */
package ru.garsario.garsario.feature.chats.data

import kotlinx.serialization.json.JsonObject

import okhttp3.MultipartBody

import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

interface ChatInfoApi {
    @GET("chats/{chatId}/members")
    suspend fun members(
        @Path("chatId") chatId: String,
        // Session epoch attached to the request as a tag.
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): JsonObject

    // Multipart image upload.
    @Multipart
    @POST("chats/{chatId}/avatar")
    suspend fun uploadGroupAvatar(@Path("chatId") chatId: String, @Part file: MultipartBody.Part): JsonObject

    /**
     * Unlike the other endpoints, this returns a bare JSON array of objects rather than one
     * wrapping object.
     */
    @GET("chats/common/{userId}")
    suspend fun common(@Path("userId") userId: String): List<JsonObject>
}
