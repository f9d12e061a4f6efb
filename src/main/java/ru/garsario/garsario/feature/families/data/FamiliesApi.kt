/*
 * Retrofit interface for the family endpoints: listing, searching and fetching families, creating
 * them, sending and moderating join requests, and uploading a crest. Calls that return data give
 * back raw JsonObject values or lists of them, which callers can map with the models' fromJson
 * functions. Actions such as join, approve and reject return nothing.
 */
package ru.garsario.garsario.feature.families.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

/** Семейства и заявки на вступление. */
interface FamiliesApi {
    @GET("families/mine")
    suspend fun mine(@Tag expectedSession: RequestSessionEpoch? = null): List<JsonObject>

    @GET("families/search")
    suspend fun search(@Query("q") q: String): List<JsonObject>

    @GET("families/pending")
    suspend fun pending(): List<JsonObject>

    @GET("families/{id}")
    suspend fun getOne(@Path("id") id: String): JsonObject

    @POST("families")
    suspend fun create(@Body body: JsonObject): JsonObject

    /**
     * Unlike the approve and reject calls, join also sends a JSON body alongside the family id in
     * the path.
     */
    @POST("families/{id}/join")
    suspend fun join(@Path("id") id: String, @Body body: JsonObject)

    @POST("families/{id}/approve-family")
    suspend fun approveFamily(@Path("id") id: String)

    @POST("families/{id}/reject-family")
    suspend fun rejectFamily(@Path("id") id: String)

    @GET("families/{id}/requests")
    suspend fun requests(@Path("id") id: String): List<JsonObject>

    /**
     * These two take a membership id rather than a family id.
     */
    @POST("families/memberships/{mid}/approve")
    suspend fun approveMembership(@Path("mid") membershipId: String)

    @POST("families/memberships/{mid}/reject")
    suspend fun rejectMembership(@Path("mid") membershipId: String)

    /** Загрузка аватара (герба) семейства. */
    @Multipart
    @POST("families/{id}/avatar")
    suspend fun uploadAvatar(@Path("id") id: String, @Part file: MultipartBody.Part)
}
