/*
 * Declares suspending Retrofit calls for listing, archived listing, details, creation, deletion,
 * archiving and voting on polls. Bodies and responses stay raw JsonObject so the data classes can
 * parse them.
 */
package ru.garsario.garsario.feature.voting.data

import kotlinx.serialization.json.JsonObject

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Эндпоинты опросов.
 * Ответы и тела запросов передаются как JsonObject.
 */
interface PollsApi {

    /**
     * A null familyId drops the query parameter from the request entirely.
     */
    @GET("polls")
    suspend fun list(@Query("familyId") familyId: String? = null): List<JsonObject>

    @GET("polls/{id}/details")
    suspend fun details(@Path("id") id: String): JsonObject

    @POST("polls")
    suspend fun create(@Body body: JsonObject): JsonObject

    @DELETE("polls/{id}")
    suspend fun remove(@Path("id") id: String)

    @POST("polls/{id}/archive")
    suspend fun archive(@Path("id") id: String)

    @POST("polls/{id}/unarchive")
    suspend fun unarchive(@Path("id") id: String)

    @GET("polls/archived")
    suspend fun archived(): List<JsonObject>

    /**
     * The Unit return type discards any response body, so callers only learn of failure through an
     * exception.
     */
    @POST("polls/{id}/vote")
    suspend fun vote(@Path("id") id: String, @Body body: JsonObject)
}
