package ru.garsario.garsario.feature.safety.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Tag

import ru.garsario.garsario.core.api.RequestSessionEpoch

/**
 * Safety / blocks / reports / legal / account-lifecycle endpoints.
 */
interface SafetyApi {

    // ── Blocks ──
    @GET("users/me/blocks")
    suspend fun myBlocks(): JsonElement

    /**
     * Block and unblock share the users/{id}/block path. Only the HTTP method tells them apart:
     * POST adds the block and DELETE removes it.
     */
    @POST("users/{id}/block")
    suspend fun block(@Path("id") userId: String): JsonElement

    @DELETE("users/{id}/block")
    suspend fun unblock(@Path("id") userId: String): JsonElement

    // ── Reports ──
    @POST("reports")
    suspend fun report(@Body body: JsonObject): JsonElement

    // ── Legal ──
    @GET("legal/meta")
    suspend fun legalMeta(): JsonObject

    /**
     * The caller builds the body, and the result comes back as raw JSON rather than a typed model,
     * like the other endpoints here.
     */
    @POST("users/me/accept-terms")
    suspend fun acceptTerms(@Body body: JsonObject): JsonElement

    // ── Admin reports queue (`status` defaults to `open`).
    @GET("admin/reports")
    suspend fun adminReports(@Query("status") status: String = "open"): JsonElement

    // Resolve an admin report.
    @POST("admin/reports/{id}/resolve")
    suspend fun resolve(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): JsonElement

    // Delete the signed-in account. `DELETE` with a body, so it goes through `@HTTP`.
    //
    // `expectedSession` (optional) is attached to the request as a tag; null when there is
    // no session anchor to pass.
    @HTTP(method = "DELETE", path = "users/me", hasBody = true)
    suspend fun deleteMe(
        @Body body: JsonObject,
        @Tag expectedSession: RequestSessionEpoch? = null,
    ): Response<Unit>
}
