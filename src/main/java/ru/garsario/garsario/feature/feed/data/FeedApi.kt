/*
 * Declares the feed's Retrofit endpoints: paging posts, creating, reading and deleting posts,
 * reacting to posts and comments, listing, adding and deleting comments, and a multipart media
 * upload. Responses stay as raw JsonObject, or lists of them, so all parsing happens in callers.
 * FeedModule creates the implementation from the shared Retrofit instance. The upload targets the
 * chats upload path, not a posts path.
 */
package ru.garsario.garsario.feature.feed.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

/** REST ленты. Ответы возвращаются «голым» JsonObject и разбираются вызывающим. */
interface FeedApi {
    /** GET feed?familyId=...&before=... — страница постов; familyId — лента одной семьи. */
    @GET("feed")
    suspend fun feed(
        @Query("familyId") familyId: String? = null,
        @Query("before") before: String? = null,
    ): List<JsonObject>

    /** Публикация поста. */
    @POST("posts")
    suspend fun createPost(
        @Body body: JsonObject,
    ): JsonObject

    /**
     * Fetches a single post; Retrofit encodes postId into the path segment.
     */
    @GET("posts/{postId}")
    suspend fun post(
        @Path("postId") postId: String,
    ): JsonObject

    /**
     * Returns no body, so a caller learns only success, or failure through a thrown HTTP
     * exception.
     */
    @DELETE("posts/{postId}")
    suspend fun deletePost(
        @Path("postId") postId: String,
    )

    /** Отзыв на пост. */
    @POST("posts/{postId}/react")
    suspend fun react(
        @Path("postId") postId: String,
        @Body body: JsonObject,
    ): JsonObject

    /**
     * Takes no reaction type, since it clears whatever reaction the caller had on the post.
     */
    @DELETE("posts/{postId}/react")
    suspend fun unreact(
        @Path("postId") postId: String,
    ): JsonObject

    /**
     * expectedSession is attached to the OkHttp request as a RequestSessionEpoch tag and is not
     * sent to the server.
     */
    @GET("posts/{postId}/comments")
    suspend fun comments(
        @Path("postId") postId: String,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): List<JsonObject>

    /**
     * The caller builds the comment body JSON.
     */
    @POST("posts/{postId}/comments")
    suspend fun comment(
        @Path("postId") postId: String,
        @Body body: JsonObject,
    ): JsonObject

    /**
     * Both the post id and the comment id are needed in the path.
     */
    @POST("posts/{postId}/comments/{commentId}/react")
    suspend fun reactComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String,
        @Body body: JsonObject,
    ): JsonObject

    /**
     * Counterpart of reactComment that clears the caller's reaction.
     */
    @DELETE("posts/{postId}/comments/{commentId}/react")
    suspend fun unreactComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String,
    ): JsonObject

    /**
     * Unlike deletePost, this returns a JSON object.
     */
    @DELETE("posts/{postId}/comments/{commentId}")
    suspend fun deleteComment(
        @Path("postId") postId: String,
        @Path("commentId") commentId: String,
    ): JsonObject

    /** Загрузка медиа для поста. */
    @Multipart
    @POST("chats/upload")
    suspend fun upload(
        @Part file: MultipartBody.Part,
    ): JsonObject
}
