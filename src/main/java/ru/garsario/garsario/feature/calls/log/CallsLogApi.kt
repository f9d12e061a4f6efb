/*
 * Declares two suspend Retrofit GET calls for call history and missed calls, returning unparsed
 * JSON.
 */
package ru.garsario.garsario.feature.calls.log

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Query

interface CallsLogApi {
    /**
     * A null before or limit is left out of the query string.
     */
    @GET("calls/history")
    suspend fun history(
        @Query("before") before: String? = null,
        @Query("limit") limit: Int? = null,
    ): JsonObject

    @GET("calls/missed")
    suspend fun missed(): JsonObject
}
