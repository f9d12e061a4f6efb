/*
 * Describes the Retrofit endpoints for themes: listing, creating, updating and deleting them,
 * applying one for the current user and marking one as default.
 */
package ru.garsario.garsario.feature.themes.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Контракт API /themes. */
interface ThemesApi {

    @GET("themes")
    suspend fun list(): List<AppThemeDto>

    /**
     * The body is a raw JsonObject, so its fields are not typed here; the theme the server returns
     * is decoded as AppThemeDto.
     */
    @POST("themes")
    suspend fun create(@Body body: JsonObject): AppThemeDto

    @PUT("themes/{id}")
    suspend fun update(@Path("id") id: String, @Body body: JsonObject): AppThemeDto

    @DELETE("themes/{id}")
    suspend fun delete(@Path("id") id: String)

    /** Применяет тему [id] для текущего пользователя. */
    @POST("themes/apply/{id}")
    suspend fun apply(@Path("id") id: String)

    /** Делает тему [id] дефолтной. */
    @POST("themes/{id}/default")
    suspend fun setDefault(@Path("id") id: String)
}
