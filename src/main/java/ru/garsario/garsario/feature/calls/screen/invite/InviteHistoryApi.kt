/*
 * Retrofit endpoint for call history that returns an unparsed JsonObject and sends limit as a
 * query parameter.
 */
package ru.garsario.garsario.feature.calls.screen.invite

import kotlinx.serialization.json.JsonObject

import retrofit2.http.GET
import retrofit2.http.Query

/** Недавние звонки — история звонков (calls/history). */
interface InviteHistoryApi {
    @GET("calls/history")
    suspend fun history(@Query("limit") limit: Int): JsonObject
}
