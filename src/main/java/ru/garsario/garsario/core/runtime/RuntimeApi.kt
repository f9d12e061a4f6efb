/*
 * Retrofit declarations for the runtime endpoints. A RequestSessionEpoch passed as @Tag is
 * attached to the OkHttp request, where interceptors can read it.
 */
package ru.garsario.garsario.core.runtime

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

interface RuntimeApi {

    @GET("runtime/features")
    suspend fun features(
        @Query("platform") platform: String,
        @Query("build") build: Int,
        @Tag expected: RequestSessionEpoch? = null,
    ): JsonObject

    @POST("runtime/diagnostics")
    suspend fun diagnostics(@Body samples: JsonObject): JsonObject

    @POST("runtime/uploads")
    suspend fun create(@Body spec: JsonObject, @Tag expected: RequestSessionEpoch? = null): JsonObject

    /**
     * The reply's numeric offset tells ResumableUploader where to resume.
     */
    @GET("runtime/uploads/{id}")
    suspend fun status(@Path("id") id: String, @Tag expected: RequestSessionEpoch? = null): JsonObject

    /**
     * The start offset goes in the query, and the chunk bytes go as the multipart part.
     */
    @Multipart
    @POST("runtime/uploads/{id}/chunk")
    suspend fun chunk(
        @Path("id") id: String,
        @Query("offset") offset: Long,
        @Part file: MultipartBody.Part,
        @Tag expected: RequestSessionEpoch? = null,
    ): JsonObject

    /**
     * Its reply is returned to upload callers as the final result.
     */
    @POST("runtime/uploads/{id}/complete")
    suspend fun complete(@Path("id") id: String, @Tag expected: RequestSessionEpoch? = null): JsonObject
}
