/*
 * Retrofit endpoint fetching the missed-call summary as raw JSON, optionally tagged with the
 * requesting session epoch.
 */
package ru.garsario.garsario.feature.chats.ui.list

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.Tag
import ru.garsario.garsario.core.api.RequestSessionEpoch

interface MissedCallsApi {
    /**
     * The session epoch rides along as a request tag; null sends no epoch.
     */
    @GET("calls/missed")
    suspend fun missed(@Tag expectedSession: RequestSessionEpoch? = null): JsonObject
}
