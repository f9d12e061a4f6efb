/*
 * Retrofit endpoints that exchange raw JSON objects. A null familyId leaves out the query
 * parameter, because Retrofit skips null @Query values.
 */
package ru.garsario.garsario.feature.announcements.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AnnouncementsApi {
    @GET("announcements")
    suspend fun list(@Query("familyId") familyId: String? = null): List<JsonObject>

    @POST("announcements")
    suspend fun create(@Body body: JsonObject): JsonObject
}
