package ru.garsario.garsario.feature.reads.data

import kotlinx.serialization.json.JsonObject
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** Retrofit contract of the section read marks; its calls are the ones [ReadsRepository] makes. */
interface ReadsApi {
    /** Unseen items per section: `{"events": n, "announcements": n, "voting": n}`. */
    @GET("reads/unread")
    suspend fun unread(): JsonObject

    /** Marks everything in [section] ("events", "announcements" or "voting") seen now. */
    @POST("reads/{section}/seen")
    suspend fun markSeen(@Path("section") section: String)
}
