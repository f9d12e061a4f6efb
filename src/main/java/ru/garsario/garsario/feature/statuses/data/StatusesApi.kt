/*
 * Declares the Retrofit endpoints for statuses and for stories, and Retrofit builds the
 * implementation from these annotations. Every method with the 114 suffix carries a
 * RequestSessionEpoch as an OkHttp request tag. The tag travels with the request but is not sent
 * to the server, so code handling the request can see which session issued it. Replies stay raw
 * JsonObject values or lists of them, and StatusItem.fromJson maps one such object. Methods with
 * no return type give Unit, so only success or failure matters.
 */
package ru.garsario.garsario.feature.statuses.data

import kotlinx.serialization.json.JsonObject

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

// API статусов и историй. 114-методы (истории) передают [RequestSessionEpoch]
// тегом запроса через параметр [session].
interface StatusesApi {
    /**
     * The cursor here is non-null and is always sent. In the story methods a null cursor leaves
     * the query parameter out.
     */
    @GET("statuses")
    suspend fun feed(
        @Query("cursor") cursor: String,
        @Query("limit") limit: Int,
    ): List<JsonObject>

    // Ленты автора.
    @GET("statuses/by/{authorId}")
    suspend fun byAuthor(@Path("authorId") authorId: String): List<JsonObject>

    @POST("statuses")
    suspend fun create(@Body body: JsonObject): JsonObject

    @DELETE("statuses/{id}")
    suspend fun remove(@Path("id") id: String)

    /**
     * The reply is a JSON object; StatusLike models its liked and likes fields.
     */
    @POST("statuses/{id}/like")
    suspend fun like(@Path("id") id: String): JsonObject

    @POST("statuses/{id}/view")
    suspend fun view(@Path("id") id: String)

    // Загрузка файла статуса (multipart).
    @Multipart
    @POST("statuses/upload")
    suspend fun upload(@Part file: MultipartBody.Part): JsonObject

    @GET("statuses/stories/capabilities")
    suspend fun storiesCapabilities114(@Tag session: RequestSessionEpoch): JsonObject

    /**
     * The scope string is passed through unchecked. A null cursor drops the parameter, so the
     * request carries no cursor at all.
     */
    @GET("statuses/stories")
    suspend fun stories114(
        @Query("scope") scope: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
        @Tag session: RequestSessionEpoch,
    ): JsonObject

    @GET("statuses/stories/by/{authorId}")
    suspend fun storiesByAuthor114(
        @Path("authorId") authorId: String,
        @Query("cursor") cursor: String?,
        @Query("limit") limit: Int,
        @Tag session: RequestSessionEpoch,
    ): JsonObject

    /**
     * Takes a single file part, in the same way as the plain status upload.
     */
    @Multipart
    @POST("statuses/stories/upload")
    suspend fun uploadStory114(
        @Part file: MultipartBody.Part,
        @Tag session: RequestSessionEpoch,
    ): JsonObject

    @POST("statuses/stories")
    suspend fun createStory114(
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch,
    ): JsonObject

    @DELETE("statuses/stories/{id}")
    suspend fun removeStory114(
        @Path("id") id: String,
        @Tag session: RequestSessionEpoch,
    )

    @POST("statuses/stories/{id}/view")
    suspend fun storyView114(
        @Path("id") id: String,
        @Tag session: RequestSessionEpoch,
    )

    @POST("statuses/stories/{id}/like")
    suspend fun storyLike114(
        @Path("id") id: String,
        @Tag session: RequestSessionEpoch,
    ): JsonObject

    @GET("statuses/stories/{id}/comments")
    suspend fun storyComments114(
        @Path("id") id: String,
        @Tag session: RequestSessionEpoch,
    ): List<JsonObject>

    @POST("statuses/stories/{id}/comments")
    suspend fun addStoryComment114(
        @Path("id") id: String,
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch,
    ): JsonObject

    /**
     * The path carries only the comment id, with no story id, as in removeComment.
     */
    @DELETE("statuses/stories/comments/{id}")
    suspend fun removeStoryComment114(
        @Path("id") id: String,
        @Tag session: RequestSessionEpoch,
    )

    @GET("statuses/stories/contacts/source")
    suspend fun storyContactsSource114(@Tag session: RequestSessionEpoch): JsonObject

    /**
     * Writes the story contacts and returns the server's JSON reply.
     */
    @PUT("statuses/stories/contacts")
    suspend fun storyContactsWrite114(
        @Body body: JsonObject,
        @Tag session: RequestSessionEpoch,
    ): JsonObject

    @GET("statuses/{id}/comments")
    suspend fun comments(@Path("id") id: String): List<JsonObject>

    @POST("statuses/{id}/comments")
    suspend fun addComment(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): JsonObject

    @DELETE("statuses/comments/{commentId}")
    suspend fun removeComment(@Path("commentId") commentId: String)
}
