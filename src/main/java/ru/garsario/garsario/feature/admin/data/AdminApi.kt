/*
 * Declares the admin HTTP endpoints as suspend Retrofit calls for statistics, user search, the
 * admin and active flags, and a photo upload. Replies stay raw JsonObject for the repository to
 * parse.
 */
package ru.garsario.garsario.feature.admin.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

// ---------- Админка ----------
interface AdminApi {
    @GET("admin/stats")
    suspend fun stats(): JsonObject

    /**
     * A null q leaves the query parameter out of the request, so no filter is sent.
     */
    @GET("admin/users")
    suspend fun users(@Query("q") q: String?): List<JsonObject>

    @POST("admin/users/{id}/admin")
    suspend fun setAdmin(@Path("id") id: String, @Body body: JsonObject)

    @POST("admin/users/{id}/active")
    suspend fun setActive(@Path("id") id: String, @Body body: JsonObject)

    // Загрузка фото heritage. Ответ содержит url.
    @Multipart
    @POST("settings/heritage")
    suspend fun uploadHeritage(@Part file: MultipartBody.Part): JsonObject
}
