package ru.garsario.garsario.feature.devices.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/** `POST /auth/link/confirm`: confirms a device link. */
interface DeviceLinkApi {
    /**
     * No leading slash, so Retrofit resolves this path relative to the base URL.
     */
    @POST("auth/link/confirm")
    suspend fun confirm(@Body body: JsonObject): JsonObject
}
