/*
 * Declares Retrofit endpoints for the current user's profile, settings, avatar, sessions, login
 * and password. It also covers user search, contact matching and public profiles. Most calls on
 * the current user's account decode into UserModel. The other request and response bodies stay raw
 * JsonObject, leaving field mapping to callers. Two matching calls also carry a
 * RequestSessionEpoch tag on the outgoing request.
 */
package ru.garsario.garsario.feature.users.data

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
import ru.garsario.garsario.feature.auth.data.UserModel

interface UsersApi {
    @GET("users/me") suspend fun me(): UserModel
    @PATCH("users/me") suspend fun updateProfile(@Body body: JsonObject): UserModel
    @PATCH("users/me/settings") suspend fun updateSettings(@Body body: JsonObject): UserModel
    @POST("users/me/avatar") @Multipart
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): UserModel
    @GET("users/me/sessions") suspend fun sessions(): List<JsonObject>
    @DELETE("users/me/sessions/{id}") suspend fun revokeSession(@Path("id") id: String)
    @DELETE("users/me/sessions") suspend fun revokeAllSessions()

    /**
     * Retrofit URL-encodes q as a query parameter.
     */
    @GET("users/search") suspend fun search(@Query("q") q: String): List<JsonObject>
    /** Профили пользователей, совпавшие с контактами. */
    @POST("users/match-contacts") suspend fun matchContacts(@Body body: JsonObject): List<JsonObject>

    @POST("users/me/login")
    suspend fun changeLogin(@Body body: JsonObject): UserModel
    @POST("users/me/password")
    suspend fun changePassword(@Body body: JsonObject)

    /** Публичный профиль пользователя. */
    @GET("users/{id}") suspend fun publicProfile(@Path("id") id: String): JsonObject

    @POST("users/match-contacts")
    suspend fun matchContactsCaptured080(
        @Body body: JsonObject,
        @Tag owner: RequestSessionEpoch,
    ): List<JsonObject>

    /**
     * Carries the same tag but returns a single JsonObject rather than a list.
     */
    @POST("statuses/stories/contacts/match")
    suspend fun matchStoryContactsCaptured114(
        @Body body: JsonObject,
        @Tag owner: RequestSessionEpoch,
    ): JsonObject

}
