/*
 * Declares Retrofit suspend endpoints for a family's formal tree and its change requests, with
 * bodies and replies kept as raw JSON objects. Family-scoped calls carry the family id in the
 * path, while decisions address a request by its own id only.
 */
package ru.garsario.garsario.feature.tree.formal.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Формальное дерево: чтение, подача запросов, подсказки совпадений ([suggest])
 * и решения по запросам.
 */
interface FormalTreeApi {
    @GET("families/{familyId}/tree") suspend fun tree(@Path("familyId") familyId: String): JsonObject

    /**
     * Returns nothing, so a non-2xx reply surfaces only as a thrown exception.
     */
    @POST("families/{familyId}/tree/requests")
    suspend fun submit(@Path("familyId") familyId: String, @Body body: JsonObject)

    @POST("families/{familyId}/tree/suggest")
    suspend fun suggest(@Path("familyId") familyId: String, @Body body: JsonObject): List<JsonObject>

    @GET("tree/requests/mine") suspend fun mine(@Query("familyId") familyId: String?): List<JsonObject>

    @GET("families/{familyId}/tree/requests/pending")
    suspend fun pending(@Path("familyId") familyId: String): List<JsonObject>

    @POST("tree/requests/{requestId}/approve")
    suspend fun approve(@Path("requestId") requestId: String, @Body body: JsonObject)

    @POST("tree/requests/{requestId}/reject")
    suspend fun reject(@Path("requestId") requestId: String, @Body body: JsonObject)
}
