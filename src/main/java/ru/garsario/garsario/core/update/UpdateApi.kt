package ru.garsario.garsario.core.update

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Headers

/**
 * `GET app/version` — актуальная версия клиента, ответ — raw-JSON.
 *
 * `X-Xion-No-Auth` помечает запрос как не требующий авторизации.
 */
interface UpdateApi {
    /**
     * A relative path without a leading slash resolves under the path of the Retrofit base URL.
     */
    @Headers("X-Xion-No-Auth: 1")
    @GET("app/version")
    suspend fun version(): JsonObject
}
