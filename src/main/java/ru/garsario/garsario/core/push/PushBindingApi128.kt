/*
 * Retrofit endpoint that posts the push token; @Tag attaches the session epoch to the request
 * object, not its body.
 */
package ru.garsario.garsario.core.push

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

interface PushBindingApi128 {
    @POST("devices/cache-binding128")
    suspend fun bind(
        @Body body: PushBindingRequest128,
        @Tag owner: RequestSessionEpoch
    ): PushBindingAck128
}
