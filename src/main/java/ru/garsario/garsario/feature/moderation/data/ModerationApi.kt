/*
 * Declares the Retrofit endpoints for moderating one content section at a time: list pending items
 * as raw JSON objects, then approve or reject one by id.
 */
package ru.garsario.garsario.feature.moderation.data

import kotlinx.serialization.json.JsonObject

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ModerationApi { @GET("{section}/pending-moderation") suspend fun pending(@Path("section") section: String): List<JsonObject>; @POST("{section}/{id}/approve") suspend fun approve(@Path("section") section: String, @Path("id") id: String); @POST("{section}/{id}/reject") suspend fun reject(@Path("section") section: String, @Path("id") id: String) }
