package ru.garsario.garsario.feature.events.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Эндпоинты событий.
 * Ответы — сырой JSON ([JsonObject]/список), парсятся вручную.
 */
interface EventsApi {

    /** События — все, либо одной семьи, если [familyId] задан. */
    @GET("events")
    suspend fun list(@Query("familyId") familyId: String? = null): List<JsonObject>

    /** Архивные события. */
    @GET("events/archived")
    suspend fun archived(): List<JsonObject>

    /** Детали события. */
    @GET("events/{id}/details")
    suspend fun details(@Path("id") id: String): JsonObject

    /** Ответ на приглашение; body — JSON с ответом. */
    @POST("events/{id}/rsvp")
    suspend fun rsvp(@Path("id") id: String, @Body body: JsonObject)

    /** Создать событие. Body — JSON; ответ — созданное событие. */
    @POST("events")
    suspend fun create(@Body body: JsonObject): JsonObject

    /** Удалить событие. */
    @DELETE("events/{id}")
    suspend fun remove(@Path("id") id: String)

    /** Убрать в архив. */
    @POST("events/{id}/archive")
    suspend fun archive(@Path("id") id: String)

    /** Вернуть из архива. */
    @POST("events/{id}/unarchive")
    suspend fun unarchive(@Path("id") id: String)
}
