/*
 * Retrofit endpoints for registering and removing a device token; each sends a JSON body and
 * attaches the owner epoch as a request tag.
 */
package ru.garsario.garsario.core.push

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

interface DevicesApi {
    @POST("devices")
    suspend fun register(
        @Body body: JsonObject,
        @Tag owner: RequestSessionEpoch? = null,
    )

    @HTTP(method = "DELETE", path = "devices", hasBody = true)
    suspend fun unregister(
        @Body body: JsonObject,
        @Tag owner: RequestSessionEpoch? = null,
    )
}
