package ru.garsario.garsario.core.calls.engine

import kotlinx.serialization.json.JsonElement

import retrofit2.http.GET

/**
 * Retrofit endpoint returning the raw ICE server configuration.
 */
interface CallsIceApi {
    /**
     * Returns untyped JSON, so callers interpret the server list themselves.
     */
    @GET("calls/ice")
    suspend fun ice(): JsonElement
}
