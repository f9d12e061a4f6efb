package ru.garsario.garsario.feature.settings.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

/** Retrofit-описание API `settings`. */
interface SettingsApi {

    /** `GET settings/public` — без авторизации. */
    @Headers("X-Xion-No-Auth: 1")
    @GET("settings/public")
    suspend fun public(): JsonObject

    /** `POST settings/status-ttl-hours` с телом `{ hours }`. */
    @POST("settings/status-ttl-hours")
    suspend fun setStatusTtlHours(@Body body: JsonObject): JsonObject

    /** `POST settings/status-photo-seconds` с телом `{ seconds }`. */
    @POST("settings/status-photo-seconds")
    suspend fun setStatusPhotoSeconds(@Body body: JsonObject): JsonObject
}
